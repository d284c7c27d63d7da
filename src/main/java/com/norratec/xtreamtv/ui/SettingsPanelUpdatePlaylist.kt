/*
 * Refreshes a playlist through PlaylistRepository, toasts the outcome, and on success pops the
 * current settings screen.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun settingsPanelUpdatePlaylist(
    context: Context,
    pl: PlaylistMetadata,
    onClose: () -> Unit,
    backStack: MutableState<List<SettingsScreen>>
) {
    val res = PlaylistRepository.updatePlaylist(context, pl)
    Toast.makeText(context, if (res.isSuccess) "Updated Playlist: ${pl.url}" else "Failed", Toast.LENGTH_SHORT).show()
    // On failure the current screen stays on the back stack.
    if (res.isSuccess) popSettingsScreen(onClose, backStack)
}
