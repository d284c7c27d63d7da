package com.norratec.xtreamtv.ui

/**
 * LazyColumn stable-key adapter for search results.
 */
internal class SearchItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must be a valid index into items; the key comes from the item.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
