/*
 * Waits the given number of milliseconds, then hides the fullscreen overlay and points the preview
 * back at the passed channel, but only when the overlay is showing with no advanced controls or
 * side panel open.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgChannel
import kotlinx.coroutines.delay

suspend fun autoHideFullscreenUi(
    autoHideMs: Long,
    channel: EpgChannel,
    isUiVisible: MutableState<Boolean>,
    showAdvancedControls: MutableState<Boolean>,
    activeSidePanel: MutableState<AdvancedPanelType>,
    browsingIndex: MutableIntState,
    previewChannel: MutableState<EpgChannel>
) {
    // Hide only while no advanced controls or side panel are open
    if (isUiVisible.value &&
        !showAdvancedControls.value &&
        activeSidePanel.value == AdvancedPanelType.NONE
    ) {
        // Because delay suspends, cancelling the calling coroutine during the wait skips the hide
        // and reset entirely.
        delay(autoHideMs)
        isUiVisible.value = false
        // Resetting the index to 0 and the preview to the channel drops whatever was browsed while
        // the overlay was visible.
        browsingIndex.intValue = 0
        previewChannel.value = channel
    }
}
