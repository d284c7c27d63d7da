/*
 * Undoes a lifecycle-bound player setup when the Compose effect is disposed: it detaches the
 * observer from the owner, then releases the player.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class LifecycleExoPlayerReleaser(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means no later callback from this owner reaches it after
        // release.
        owner.lifecycle.removeObserver(observer)
        exoPlayer.release()
    }
}
