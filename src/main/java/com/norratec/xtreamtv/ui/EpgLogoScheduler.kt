/*
 * Starts one IO coroutine for each channel in the range that has a logo URL but no cached logo.
 * Each coroutine runs loadChannelLogo to fill the shared cache.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.norratec.xtreamtv.data.EpgChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun launchMissingLogos(
    range: IntRange,
    channels: List<EpgChannel?>,
    logoCache: SnapshotStateMap<Long, ImageBitmap>,
    scope: CoroutineScope,
    context: Context,
    targetLogoHeightPx: Int
) {
    range.forEach { index ->
        val channel = channels.getOrNull(index) ?: return@forEach
        if (!channel.logoUrl.isNullOrBlank() && channel.id !in logoCache) {
            scope.launch(Dispatchers.IO) {
                loadChannelLogo(context, channel, targetLogoHeightPx, logoCache)
            }
        }
    }
}
