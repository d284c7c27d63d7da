/*
 * Draws one EPG source row in the settings list, showing its name and URL. Clicking it opens that
 * source's details through the shared back stack.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norratec.xtreamtv.data.EpgSourceMetadata

internal class SettingsPanelEpgSourceItem(
  private val items: List<EpgSourceMetadata>,
  private val backStackState: MutableState<List<SettingsScreen>>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must be valid for items, which must be the list that the lazy list counted.
    val ep = items[index]
    // remember keyed on ep keeps one click handler per entry and rebuilds it only when that entry
    // changes.
    SettingsDoubleLineItem(mainText = ep.name, subText = ep.url, onClick = remember(ep) { OpenEpgDetailAction(ep, backStackState) })
  }
}
