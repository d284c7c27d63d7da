/*
 * Renders one cell of a five-column grid of channels: a spinner placeholder while the slot's
 * EpgChannel is still null, otherwise a VodGridItem. It also tells that item whether it sits in
 * the first column or the first row. The callbacks wrapped here are bound to the cell's channel,
 * so VodGridItem gets no-argument actions.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.norratec.xtreamtv.data.EpgChannel

class VodGridItemContent(
    private val items: List<EpgChannel?>,
    private val onItemFocused: (EpgChannel) -> Unit,
    private val onItemClick: (EpgChannel) -> Unit,
    private val onItemLongClick: (EpgChannel) -> Unit,
    private val onNavigateLeft: () -> Unit,
    private val onFocusLiveButton: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // items is indexed directly, so the index must stay within the list passed to this class.
        val item = items[index]
        if (item == null) {
            // Item not loaded yet: show a loading placeholder
            Box(
                modifier = Modifier
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF22242A))
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).size(24.dp),
                    color = Color.Gray,
                    strokeWidth = 2.dp
                )
            }
        } else {
            // The grid has 5 columns
            val isFirstColumn = index % 5 == 0
            val isFirstRow    = index < 5
            // Each lambda is remembered per item and callback, so recompositions reuse the same
            // instance until the channel or callback changes.
            val focusedAction = remember(onItemFocused, item) { { onItemFocused(item) } }
            val clickAction   = remember(onItemClick, item) { { onItemClick(item) } }
            val longAction    = remember(onItemLongClick, item) { { onItemLongClick(item) } }

            VodGridItem(
                item = item,
                isFirstColumn = isFirstColumn,
                isFirstRow = isFirstRow,
                onItemFocused = focusedAction,
                onItemClick = clickAction,
                onItemLongClick = longAction,
                onNavigateLeft = onNavigateLeft,
                onFocusLiveButton = onFocusLiveButton
            )
        }
    }
}
