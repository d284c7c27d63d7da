/*
 * Applies a chosen track on the player: it enables that track type, pins the track through an
 * override, then calls onClose.
 */
package com.norratec.xtreamtv.ui

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

internal class TrackSelectionApply(
    private val exoPlayer: ExoPlayer,
    private val trackType: Int,
    private val trackInfo: TrackInfo,
    private val onClose: Function0<Unit>
) : Function0<Unit> {
    override fun invoke() {
        // The new parameters start from the current ones. The override replaces any earlier
        // override for the same track type.
        val parameters = exoPlayer.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(this.trackType, false)
            .setOverrideForType(TrackSelectionOverride(this.trackInfo.group.mediaTrackGroup, this.trackInfo.trackIndex))
            .build()
        exoPlayer.trackSelectionParameters = parameters
        onClose()
    }
}
