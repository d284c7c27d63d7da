/*
 * Flips a playlist's enabled state, shows a matching toast, and then calls popSettingsScreen with
 * onClose and the back stack.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun togglePlaylistEnabledSuspend(
    pl: PlaylistMetadata,
    context: Context,
    onClose: () -> Unit,
    backStack: MutableState<List<SettingsScreen>>
) {
    // The branch reads the isEnabled value held in the passed-in pl. When it is true, the playlist
    // is disabled by id and "Playlist Disabled" is shown; when false, it is enabled.
    if (pl.isEnabled) {
        PlaylistRepository.disablePlaylist(context, pl.id)
        Toast.makeText(context, "Playlist Disabled", Toast.LENGTH_SHORT).show()
    } else {
        PlaylistRepository.enablePlaylist(context, pl.id)
        Toast.makeText(context, "Playlist Enabled", Toast.LENGTH_SHORT).show()
    }
    popSettingsScreen(onClose, backStack)
}
