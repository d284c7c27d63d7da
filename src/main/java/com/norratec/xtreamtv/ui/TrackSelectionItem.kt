/*
 * Renders one row of a track-selection list from the track at the given index, showing a label
 * built from its format and a radio icon, and clicking the row applies that track to the player.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer

internal class TrackSelectionItem(
    private val items: List<TrackInfo>,
    private val trackType: Int,
    private val isAuto: Boolean,
    private val exoPlayer: ExoPlayer,
    private val onClose: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        val label = buildTrackLabel(info.format, trackType)
        // In auto mode no row is shown as checked, even the track the player currently marks as
        // selected.
        val icon = if (info.isSelected && !isAuto) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked

        // Memoize the action lambda.
        val onClick = remember(exoPlayer, trackType, info, onClose) {
            TrackSelectionApply(exoPlayer, trackType, info, onClose)
        }

        SettingsMenuItem(label, icon, onClick = onClick)
    }
}
