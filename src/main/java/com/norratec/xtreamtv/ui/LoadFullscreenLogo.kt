package com.norratec.xtreamtv.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/**
 * Only assigns the given bitmap; nothing here suspends or trims it.
 */
suspend fun loadFullscreenLogo(trimmed: Bitmap, logoBitmap: MutableState<Bitmap>) {
    logoBitmap.value = trimmed
}
