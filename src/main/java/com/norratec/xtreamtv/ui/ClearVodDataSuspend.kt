/*
 * Clears a VOD playlist's stored data with the same repository call used for regular playlists. It
 * then confirms with a toast and hands onClose and the back stack to popSettingsScreen.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun clearVodDataSuspend(
    context: Context,
    pl: PlaylistMetadata,
    onClose: () -> Unit,
    backStack: MutableState<List<SettingsScreen>>
) {
    PlaylistRepository.clearPlaylistData(context, pl)
    Toast.makeText(context, "Data cleared", Toast.LENGTH_SHORT).show()
    popSettingsScreen(onClose, backStack)
}
