/*
 * Switches playback to the channel a given offset away from the current one, using the supplied
 * lookup, and starts it on the player.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.norratec.xtreamtv.data.EpgChannel

suspend fun loadRelativeChannel(
    playingChannel: MutableState<EpgChannel?>,
    offset: Int,
    context: Context,
    exoPlayer: ExoPlayer,
    fetchRelativeChannel: suspend (EpgChannel, Int) -> EpgChannel?
) {
    // With no channel playing, nothing happens.
    val current = playingChannel.value ?: return
    val target = fetchRelativeChannel(current, offset)
    // A null lookup result leaves both state and playback unchanged.
    if (target != null) {
        playingChannel.value = target
        playChannel(context, exoPlayer, target)
    }
}
