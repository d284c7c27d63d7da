/*
 * Deletes a VOD playlist with the shared repository delete call. Once deletion has returned, it
 * hands onClose and the back stack to popSettingsScreen.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun deleteVodPlaylistSuspend(
    context: Context,
    pl: PlaylistMetadata,
    onClose: () -> Unit,
    backStack: MutableState<List<SettingsScreen>>
) {
    PlaylistRepository.deletePlaylist(context, pl)
    popSettingsScreen(onClose, backStack)
}
