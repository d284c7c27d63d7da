/*
 * Asks for another page of channels when rows in the range are unloaded or lie past the loaded
 * list.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.EpgChannel

internal fun loadMoreIfNeeded(
    range: IntRange,
    channels: List<EpgChannel?>,
    onLoadMore: (offset: Int, limit: Int) -> Unit
) {
    val hasUnloadedSlots = range.any { it in channels.indices && channels[it] == null }
    // With 10 channels, range 12..20 gives onLoadMore(12, 9).
    val isNearEnd = range.first > channels.lastIndex
    if (hasUnloadedSlots) {
        onLoadMore(range.first, range.last - range.first + 1)
    } else if (isNearEnd) {
        onLoadMore(range.first, range.last - range.first + 1)
    }
}
