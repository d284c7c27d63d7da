/*
 * Makes the fullscreen overlay visible, with browsing reset to index 0 and the given channel
 * previewed.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgChannel

suspend fun showFullscreenPlayer(
    channel: EpgChannel,
    isUiVisible: MutableState<Boolean>,
    browsingIndex: MutableIntState,
    previewChannel: MutableState<EpgChannel>
) {
    // These match the auto-hide reset, except the overlay ends visible.
    isUiVisible.value = true
    browsingIndex.intValue = 0
    previewChannel.value = channel
}
