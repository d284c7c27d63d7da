/*
 * Maps an index to contentType of the pair at that index in items; an out-of-range index throws.
 */
package com.norratec.xtreamtv.ui

class AspectRatioPanelItemContentType(
    private val contentType: (Pair<String, Int>) -> Any?,
    private val items: List<Pair<String, Int>>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(
        items[index]
    )
}
