/*
 * Clears the playlist's stored data through the repository. Once that suspending call returns, it
 * shows a short "Data cleared" toast and hands onClose and the back stack to popSettingsScreen.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun clearPlaylistDataSuspend(
    context: Context,
    pl: PlaylistMetadata,
    onClose: () -> Unit,
    backStack: MutableState<List<SettingsScreen>>
) {
    PlaylistRepository.clearPlaylistData(context, pl)
    Toast.makeText(context, "Data cleared", Toast.LENGTH_SHORT).show()
    popSettingsScreen(onClose, backStack)
}
