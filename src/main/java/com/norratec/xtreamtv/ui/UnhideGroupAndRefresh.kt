/*
 * Unhides one group of a playlist by its URL, reloads the hidden-group list into Compose state and
 * toasts the group name.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

/**
 * unhide: call repo + refresh state + show toast
 */
suspend fun unhideGroupAndRefresh(
    context: Context,
    pl: PlaylistMetadata,
    group: String,
    hiddenGroups: MutableState<List<String>>
) {
    PlaylistRepository.unhideGroup(context, pl.url, group)
    // The list is read only after the unhide so that it reflects the change; unlike the channel
    // flow, no isVod flag is passed.
    val groups = PlaylistRepository.getHiddenGroups(context, pl.url)
    hiddenGroups.value = groups
    Toast.makeText(context, "$group is not hidden anymore.", Toast.LENGTH_SHORT).show()
}
