/*
 * Turns a per-playlist key function into the index-based key function that the VOD playlist list
 * needs.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.PlaylistMetadata

/**
 * Keys come from the playlist at each index. They must be unique among items or the lazy list
 * fails.
 */
class SettingsPanelVodPlaylistKey(
    private val key: Function1<PlaylistMetadata, Any>,
    private val items: List<PlaylistMetadata>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
