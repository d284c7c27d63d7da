/*
 * Adapts a per-track content-type function into an index-based lookup over a fixed track list.
 */
package com.norratec.xtreamtv.ui

internal class TrackSelectionContentType(
    private val contentType: (TrackInfo) -> Any?,
    private val items: List<TrackInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
