/*
 * Renders one row of a lazy app list by index. It looks up the app in the captured list and
 * attaches the shared focus requester only when that app equals the first entry of the observed
 * apps state. It passes a click callback that hands the app to the selection handler.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class AppListItemContent(
    private val items: List<TvAppInfo>,
    private val focusRequester: FocusRequester,
    private val onAppSelected: (TvAppInfo) -> Unit,
    private val appsState: MutableState<List<TvAppInfo>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The first app in the list receives the initial focus
        val isFirst = appsState.value.first() == item
        AppListItem(
            item,
            if (isFirst) Modifier.focusRequester(focusRequester) else Modifier,
            remember(onAppSelected, item) {
                {
                    onAppSelected(item)
                }
            }
        )
    }
}
