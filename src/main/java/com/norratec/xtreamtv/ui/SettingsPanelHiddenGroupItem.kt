/*
 * Draws one row of the hidden-group list showing the group name. Clicking it runs an
 * UnhideGroupAction that works with the shared hidden-groups state.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norratec.xtreamtv.data.PlaylistMetadata
import kotlinx.coroutines.CoroutineScope

internal class SettingsPanelHiddenGroupItem(
  private val items: List<String>,
  private val scope: CoroutineScope,
  private val context: Context,
  private val playlist: PlaylistMetadata,
  private val hiddenGroupsState: MutableState<List<String>>,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int,
  ) {
    val group = items[index]
    // The action is rebuilt when scope, context, playlist or group changes. hiddenGroupsState is
    // not a key, so a new state object alone keeps the old action.
    SettingsDoubleLineItem(
      mainText = group,
      subText = "Click to unhide group",
      onClick = remember(scope, context, playlist, group) { UnhideGroupAction(scope, context, playlist, group, hiddenGroupsState) },
    )
  }
}
