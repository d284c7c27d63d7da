/*
 * Asks the callback for the channel one step before the current preview and, if one comes back,
 * previews it, resets browsing and shows the overlay.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgChannel

suspend fun cycleChannelBackward(
    onFetchRelativeChannel: suspend (EpgChannel, Int) -> EpgChannel?,
    previewChannel: MutableState<EpgChannel>,
    browsingIndex: MutableIntState,
    isUiVisible: MutableState<Boolean>,
    lastInteractionTime: MutableLongState
) {
    // The -1 offset is relative to the preview, so repeated calls keep stepping further back.
    val prevChannel = onFetchRelativeChannel(previewChannel.value, -1)
    // A null result leaves all state untouched, so nothing is shown or reset.
    if (prevChannel != null) {
        previewChannel.value = prevChannel
        browsingIndex.intValue = 0
        isUiVisible.value = true
        // Stamps the wall-clock time of this interaction.
        lastInteractionTime.longValue = System.currentTimeMillis()
    }
}
