/*
 * Renders one lazy-list row as a visibility toggle for a channel, checked when the channel's id is
 * in the shared selectedIds set. A toggle saves the new visibility through SharedPreference,
 * reloads the stored selected set into selectedIds so every row recomposes from saved values, then
 * calls onUpdate.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.services.SharedPreference

/**
 * ChannelList Item Content: a visibility toggle row for each channel
 */
class ChannelListItemContent(
    private val items: List<TvChannelInfo>,
    private val onUpdate: () -> Unit,
    private val selectedIds: MutableState<Set<String>>
) {
    
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // The ids in selectedIds are strings, so the numeric channel id is compared through
        // toString().
        SettingsToggleItem(
            title = channel.displayName,
            checked = channel.id.toString() in selectedIds.value,
            onCheckedChange = { isChecked ->
                SharedPreference.setChannelVisibility(channel.id, isChecked)
                selectedIds.value = SharedPreference.getSelectedChannelIds()
                onUpdate()
            }
        )
    }
}
