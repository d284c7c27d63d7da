package com.norratec.xtreamtv.ui

/**
 * LazyColumn content-type adapter for search results.
 */
internal class SearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items; the type comes from the item.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
