/*
 * Flips a VOD playlist's enabled state through the shared enable and disable calls, shows a
 * VOD-worded toast, and then calls popSettingsScreen.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun toggleVodEnabledSuspend(
    pl: PlaylistMetadata,
    context: Context,
    onClose: () -> Unit,
    backStack: MutableState<List<SettingsScreen>>
) {
    // The decision uses the isEnabled snapshot in pl. When it is true, the playlist is disabled by
    // pl.id and "VOD Disabled" is shown; when false, "VOD Enabled" follows enablePlaylist.
    if (pl.isEnabled) {
        PlaylistRepository.disablePlaylist(context, pl.id)
        Toast.makeText(context, "VOD Disabled", Toast.LENGTH_SHORT).show()
    } else {
        PlaylistRepository.enablePlaylist(context, pl.id)
        Toast.makeText(context, "VOD Enabled", Toast.LENGTH_SHORT).show()
    }
    popSettingsScreen(onClose, backStack)
}
