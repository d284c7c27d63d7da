/*
 * Adapts a per-playlist content-type function into the index-based form that a lazy list asks for.
 * It reads from the same list that the lazy list was sized with.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.PlaylistMetadata

/**
 * Maps a lazy-list index to the content type of the playlist at that index.
 */
class SettingsPanelVodPlaylistContentType(
    private val contentType: Function1<PlaylistMetadata, Any?>,
    private val items: List<PlaylistMetadata>
) : Function1<Int, Any?> {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
