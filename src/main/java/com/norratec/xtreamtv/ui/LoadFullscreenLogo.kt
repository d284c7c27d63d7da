/*
 * Stores a logo bitmap in Compose state: one overload stores a given bitmap, and the other loads
 * the channel logo with Coil, trims it and stores it.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.norratec.xtreamtv.data.EpgChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFullscreenLogo(trimmed: Bitmap, logoBitmap: MutableState<Bitmap>) {
    logoBitmap.value = trimmed
}

suspend fun loadFullscreenLogo(
    context: Context,
    channel: EpgChannel,
    logoBitmap: MutableState<Bitmap?>
) {
    val imageLoader = Coil.imageLoader(context)
    val request = ImageRequest.Builder(context)
        .data(channel.logoUrl)
        .allowHardware(false)
        .build()

    when (val result = imageLoader.execute(request)) {
        is SuccessResult -> {
            val processedBitmap = result.drawable.toBitmap().trimBorders()
            // Conversion and trimming run on the caller's dispatcher, and only the state write
            // moves to Main.
            withContext(Dispatchers.Main) {
                logoBitmap.value = processedBitmap
            }
        }
        else -> {}
    }
}
