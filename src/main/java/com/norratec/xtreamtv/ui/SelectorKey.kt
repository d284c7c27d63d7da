/*
 * Maps a lazy list index to the key function's result for the pair at that position.
 */
package com.norratec.xtreamtv.ui


class SelectorKey(
    private val key: Function1<Pair<String, Any>, Any>,
    private val items: List<Pair<String, Any>>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
