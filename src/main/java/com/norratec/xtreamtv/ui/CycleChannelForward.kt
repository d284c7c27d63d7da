/*
 * Steps the preview one channel forward using the callback, then resets browsing, shows the
 * overlay and records the interaction time, or does nothing on null.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgChannel

suspend fun cycleChannelForward(
    onFetchRelativeChannel: suspend (EpgChannel, Int) -> EpgChannel?,
    previewChannel: MutableState<EpgChannel>,
    browsingIndex: MutableIntState,
    isUiVisible: MutableState<Boolean>,
    lastInteractionTime: MutableLongState
) {
    // The +1 offset counts from the preview, so successive calls walk through channels without
    // changing the channel passed elsewhere.
    val nextChannel = onFetchRelativeChannel(previewChannel.value, 1)
    if (nextChannel != null) {
        previewChannel.value = nextChannel
        browsingIndex.intValue = 0
        isUiVisible.value = true
        lastInteractionTime.longValue = System.currentTimeMillis()
    }
}
