/*
 * Adapts a span function that also takes the channel into the (scope, index) span function that a
 * lazy grid asks for. A null entry in items is passed on as null.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.norratec.xtreamtv.data.EpgChannel

internal class VodGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, EpgChannel?) -> GridItemSpan,
    private val items: List<EpgChannel?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Forwards the scope, the index and the possibly-null channel at that index. An
        // out-of-range index throws.
        return span(scope, index, items[index])
    }
}
