package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

// --- Player State Listener ---
internal class PlayerStateListener(
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // STATE_BUFFERING: The player is not ready to play. It's kicking off to fetch data.
            Player.STATE_BUFFERING -> {
                isLoading.value = true
                errorMessage.value = null // Clear errors when we start trying to buffer
            }
            // STATE_READY: The player is confident it can play the video right now.
            Player.STATE_READY -> {
                isLoading.value = false
                errorMessage.value = null // Clear errors once it successfully gets ready
            }
            // STATE_ENDED: The player reached the very end of the stream or file.
            Player.STATE_ENDED -> {
                // Ended keeps any error shown; only buffering, ready or playback start clear it.
                isLoading.value = false
            }
            Player.STATE_IDLE -> {
                // Nothing to update while idle.
            }
        }
    }

    /**
     * The error stays until the next buffering, ready state or playback start clears it.
     */
    override fun onPlayerError(error: PlaybackException) {
        isLoading.value = false // Stop the spinning loader because we officially failed.

        errorMessage.value = getErrorString(error)
    }

    /**
     * Pausing changes nothing here; only a start of playback clears the loader and error.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            errorMessage.value = null
            isLoading.value = false
        }
    }
}
