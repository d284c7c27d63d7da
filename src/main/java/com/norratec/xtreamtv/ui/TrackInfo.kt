/*
 * Holds one track of a player track group with its format and selection flag.
 */
package com.norratec.xtreamtv.ui

import androidx.media3.common.Format
import androidx.media3.common.Tracks

data class TrackInfo(
    val group: Tracks.Group,
    val trackIndex: Int,
    val format: Format,
    val isSelected: Boolean
)
