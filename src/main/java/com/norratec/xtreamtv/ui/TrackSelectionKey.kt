/*
 * Turns a list index into a key by applying the key function to that track.
 */
package com.norratec.xtreamtv.ui

internal class TrackSelectionKey(
    private val key: (TrackInfo) -> Any,
    private val items: List<TrackInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
