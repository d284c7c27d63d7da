package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.EpgSourceMetadata
import com.norratec.xtreamtv.data.PlaylistMetadata

/**
 * Screens without extra state are singletons. Screens tied to one playlist or EPG source carry it,
 * so two such screens are equal only when their metadata is equal.
 */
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
