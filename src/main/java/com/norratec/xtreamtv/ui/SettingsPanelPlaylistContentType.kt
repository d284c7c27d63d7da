/*
 * Turns a lazy list index into the content type of the playlist metadata entry at that position.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.PlaylistMetadata

class SettingsPanelPlaylistContentType(
    private val contentType: Function1<PlaylistMetadata, Any?>,
    private val items: List<PlaylistMetadata>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
