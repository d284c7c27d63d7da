/*
 * Decides from the grid's visible range whether to ask for more channels. A null entry in channels
 * marks a position that is not yet loaded.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.EpgChannel

internal class VodGridLoadMore(
    private val totalCount: Int,
    private val channels: List<EpgChannel?>,
    private val onLoadMore: (Int, Int) -> Unit
) : suspend (IntRange?) -> Unit {
    override suspend fun invoke(visibleRange: IntRange?) {
        // A null range does nothing.
        if (visibleRange != null) {
            // Scans 15 rows on each side of the visible range, clamped to 0..totalCount-1. For
            // example, visible 20..40 with totalCount 50 scans 5..49.
            val startIdx = (visibleRange.first - 15).coerceAtLeast(0)
            val endIdx = (visibleRange.last + 15).coerceAtMost(totalCount - 1)

            val needsData = (startIdx..endIdx).any { idx ->
                idx >= 0 && idx < channels.size && channels[idx] == null
            }

            if (needsData) {
                // Both cases ask for 30 items starting at the first visible index, not at the scan
                // start.
                onLoadMore(visibleRange.first, 30)
            } else if (visibleRange.first > channels.lastIndex) {
                // Reached when the visible start lies past the loaded list. For example, 40 loaded
                // entries (lastIndex 39) with a first visible index of 45 triggers a load.
                onLoadMore(visibleRange.first, 30)
            }
        }
    }
}
