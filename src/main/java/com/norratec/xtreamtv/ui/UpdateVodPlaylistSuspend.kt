/*
 * Saves the playlist through the repository. It shows a toast with the playlist URL on success or
 * "Failed" otherwise, and calls popSettingsScreen only when the update succeeded.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun updateVodPlaylistSuspend(
    context: Context,
    pl: PlaylistMetadata,
    onClose: () -> Unit,
    backStack: MutableState<List<SettingsScreen>>
) {
    val result = PlaylistRepository.updatePlaylist(context, pl)
    Toast.makeText(
        context,
        if (result.isSuccess) "Updated VOD: ${pl.url}" else "Failed",
        Toast.LENGTH_SHORT
    ).show()
    // On failure popSettingsScreen is skipped, so this function neither invokes onClose nor
    // touches the back stack.
    if (result.isSuccess) {
        popSettingsScreen(onClose, backStack)
    }
}
