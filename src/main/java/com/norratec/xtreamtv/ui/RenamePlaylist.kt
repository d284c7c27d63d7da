/*
 * Stores the form's name text for the current playlist; playlistId must already be set, or the !!
 * throws.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun renamePlaylist(
    context: Context,
    playlistId: MutableState<Long?>,
    playlistNameText: MutableState<String>
) {
    PlaylistRepository.updatePlaylistName(context, playlistId.value!!, playlistNameText.value)
}
