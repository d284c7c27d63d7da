/*
 * Fetches a channel logo with Coil, then trims and rescales it. The result goes into a snapshot
 * map keyed by channel id, so composables that read the map redraw when it arrives.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import com.norratec.xtreamtv.data.EpgChannel

internal suspend fun loadChannelLogo(
    context: Context,
    channel: EpgChannel,
    targetLogoHeightPx: Int,
    logoCache: SnapshotStateMap<Long, ImageBitmap>
) {
    try {
        val request = ImageRequest.Builder(context)
            .data(channel.logoUrl)
            .size(160)
            .scale(Scale.FIT)
            .allowHardware(false)
            .build()
        val result = Coil.imageLoader(context).execute(request)
        // A failed request yields no drawable and leaves the cache untouched.
        val drawable = result.drawable ?: return
        val bitmap = drawable.toBitmap()
        val trimmed = bitmap.trimBorders()
        val scaled = trimmed.scaleToHeight(targetLogoHeightPx)
        logoCache[channel.id] = scaled.asImageBitmap()
    } catch (_: Exception) {
        // A logo that fails to load is simply left out of the cache.
    }
}
