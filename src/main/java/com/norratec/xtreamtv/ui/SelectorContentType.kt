/*
 * Maps a lazy list index to the content type of that item's pair; out-of-range indices throw.
 */
package com.norratec.xtreamtv.ui


class SelectorContentType(
    private val contentType: Function1<Pair<String, Any>, *>,
    private val items: List<Pair<String, Any>>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
