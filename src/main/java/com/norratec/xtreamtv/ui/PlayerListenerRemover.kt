/*
 * Detaches the player state listener from the player when the Compose effect that returned it is
 * disposed.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerRemover(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerStateListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
