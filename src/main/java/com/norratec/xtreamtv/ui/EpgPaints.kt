/*
 * Holds the Paint objects for program cells, channel numbers and names, the time header and the
 * clock.
 */
package com.norratec.xtreamtv.ui

import android.graphics.Paint

internal class EpgPaints(
    val progNormal: Paint,
    val progFocused: Paint,
    val chNumNormal: Paint,
    val chNumFocused: Paint,
    val chNameNormal: Paint,
    val chNameFocused: Paint,
    val chNamePlaying: Paint,
    val timeHeader: Paint,
    val clock: Paint
)
