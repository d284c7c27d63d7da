/*
 * Maps an index to the key computed for the pair at that index in items; an out-of-range index
 * throws.
 */
package com.norratec.xtreamtv.ui

class AspectRatioPanelItemKey(
    private val key: (Pair<String, Int>) -> Any,
    private val items: List<Pair<String, Int>>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(
        items[index]
    )
}
