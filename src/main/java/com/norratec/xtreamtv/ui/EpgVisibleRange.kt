/*
 * Watches the scroll offset and turns it into a padded row range, calling loadMoreIfNeeded each
 * time that range changes.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.snapshotFlow
import com.norratec.xtreamtv.data.EpgChannel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectVisibleRange(
    scrollY: Animatable<Float, AnimationVector1D>,
    rowHeightPx: Float,
    height: Float,
    totalCount: Int,
    channels: List<EpgChannel?>,
    onLoadMore: (offset: Int, limit: Int) -> Unit
) {
    // Visible rows widened by four rows on each side, clamped to the channel count.
    snapshotFlow {
        // With rows of 100 px, scrollY 250 and height 600, first is 2 and last is 12 (if
        // totalCount allows), so the range is 0..12.
        val first = (scrollY.value / rowHeightPx).toInt()
        val last = (first + (height / rowHeightPx).toInt() + 4).coerceAtMost(totalCount - 1)
        (first - 4).coerceAtLeast(0)..last
    }
        .distinctUntilChanged()
        .collectLatest { range -> loadMoreIfNeeded(range, channels, onLoadMore) }
}
