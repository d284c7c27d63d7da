package com.norratec.xtreamtv.ui

/**
 * ChannelList Key Lambda: maps an item index to the item's key
 */
class ChannelListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<TvChannelInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must lie within items; an index outside it throws.
        return key(items[index])
    }
}
