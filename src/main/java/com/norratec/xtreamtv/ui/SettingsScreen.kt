/*
 * Models the settings panel's navigation as a back stack of screen values held in a Compose
 * MutableState list, where the last element is the screen on show. Screens that act on one
 * playlist or EPG source carry that item as data. pushSettingsScreen appends a screen and
 * popSettingsScreen removes the top one, so each change stores a new list in the state.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgSourceMetadata
import com.norratec.xtreamtv.data.PlaylistMetadata

sealed class SettingsScreen {
    object Main : SettingsScreen()
    object Login : SettingsScreen()
    object AccountInfo : SettingsScreen()
    object PlaylistList : SettingsScreen()
    data class PlaylistDetail(val playlist: PlaylistMetadata) : SettingsScreen()
    data class EditPlaylist(val playlist: PlaylistMetadata) : SettingsScreen()
    data class HiddenChannelsList(val playlist: PlaylistMetadata) : SettingsScreen()
    data class HiddenGroupsList(val playlist: PlaylistMetadata) : SettingsScreen()
    object VodPlaylistList : SettingsScreen()
    data class VodPlaylistDetail(val playlist: PlaylistMetadata) : SettingsScreen()
    object EpgList : SettingsScreen()
    data class EpgDetail(val epgSource: EpgSourceMetadata) : SettingsScreen()
    data class EditEpg(val epgSource: EpgSourceMetadata) : SettingsScreen()
    object AddNewEpg : SettingsScreen()
    object UpdateSettings : SettingsScreen()
    object PlayerSettings : SettingsScreen()
}

/** Which choice the settings panel's selector dialog shows; null while the dialog is closed. */
enum class SettingsPickerType(val title: String) {
    PREBUFFER("Prebuffer"),
    AUTO_HIDE("Auto-hide controls"),
    RESIZE_MODE("Resize mode"),
    AUDIO_LANGUAGE("Preferred audio language"),
    PLAYLIST_UPDATE_INTERVAL("Playlist update interval"),
    EPG_UPDATE_INTERVAL("EPG update interval")
}

/** Opens [screen] on top of the settings back stack. */
fun pushSettingsScreen(backStack: MutableState<List<SettingsScreen>>, screen: SettingsScreen) {
    // A new list is assigned rather than the old one changed, so the state write is seen. Pushing
    // a screen equal to the current top still adds a second entry.
    backStack.value = backStack.value + screen
}

/** Goes back one screen; at the root screen it closes the panel instead. */
fun popSettingsScreen(onClose: () -> Unit, backStack: MutableState<List<SettingsScreen>>) {
    // Example: [Main, PlaylistList] becomes [Main]. With [Main] alone, or an empty list, onClose
    // runs and the stack is left as it is.
    if (backStack.value.size > 1) backStack.value = backStack.value.dropLast(1) else onClose()
}
