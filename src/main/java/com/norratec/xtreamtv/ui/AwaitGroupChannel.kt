package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norratec.xtreamtv.data.EpgChannel
import kotlinx.coroutines.delay

// Polls until loading is done and a channel of the same group is listed, then leaves search and goes fullscreen.
suspend fun awaitGroupChannel(
    channels: SnapshotStateList<EpgChannel?>,
    channel: EpgChannel,
    isInitialLoading: MutableState<Boolean>,
    isSearchMode: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
    onFocusLiveButton: () -> Unit
) {
    // No timeout: the loop ends only on a matching channel, or on cancellation at the delay.
    while (true) {
        if (!isInitialLoading.value) {
            val groupLoaded = channels.any { it?.groupName == channel.groupName }
            if (groupLoaded) {
                isSearchMode.value = false
                // A throwing focus callback is ignored so fullscreen still turns on.
                try {
                    onFocusLiveButton()
                } catch (_: Exception) {
                }
                isFullscreen.value = true
                break
            }
        }
        delay(50)
    }
}
