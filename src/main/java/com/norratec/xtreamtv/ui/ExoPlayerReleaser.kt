/*
 * Releases the wrapped ExoPlayer when the disposable effect returning it is disposed.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerReleaser(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
