/*
 * Flips a channel's hidden status for a playlist in PlaylistRepository based on isHidden, then
 * calls onHiddenChanged.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.PlaylistRepository

suspend fun toggleHiddenChannel(
    context: Context,
    playlistUrl: String,
    channel: EpgChannel,
    onHiddenChanged: (Boolean) -> Unit,
    isHidden: MutableState<Boolean>
) {
    // Captured before suspending so that the branch taken and the value reported match.
    val wasHidden = isHidden.value
    if (wasHidden) {
        PlaylistRepository.unhideChannel(context, playlistUrl, channel)
    } else {
        PlaylistRepository.hideChannel(context, playlistUrl, channel)
    }
    // Reports the state from before the toggle
    onHiddenChanged(wasHidden)
}
