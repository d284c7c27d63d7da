/*
 * Adapts a key function taking an index and a channel into the index-only key function a lazy grid
 * asks for.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.EpgChannel

internal class VodGridItemKey(
    private val key: (Int, EpgChannel?) -> Any,
    private val items: List<EpgChannel?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Passes both the index and the possibly-null channel at that index.
        return key(index, items[index])
    }
}
