/*
 * Flips a channel's favourite status for a playlist in PlaylistRepository based on isFav, then
 * calls onFavoriteChanged.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.PlaylistRepository

suspend fun toggleFavoriteChannel(
    context: Context,
    playlistUrl: String,
    channel: EpgChannel,
    onFavoriteChanged: (Boolean) -> Unit,
    isFav: MutableState<Boolean>
) {
    // Captured before suspending so that the branch taken and the value reported match.
    val wasFav = isFav.value
    if (wasFav) {
        PlaylistRepository.removeFavoriteChannel(context, playlistUrl, channel)
    } else {
        PlaylistRepository.addFavoriteChannel(context, playlistUrl, channel)
    }
    // Reports the state from before the toggle
    onFavoriteChanged(wasFav)
}
