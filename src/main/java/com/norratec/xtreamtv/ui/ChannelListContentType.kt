package com.norratec.xtreamtv.ui

/**
 * ChannelList Content Type Lambda: maps an item index to the item's content type
 */
class ChannelListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<TvChannelInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items; an index outside it throws.
        return contentType(items[index])
    }
}
