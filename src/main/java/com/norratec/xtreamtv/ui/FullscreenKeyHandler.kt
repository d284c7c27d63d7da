/*
 * Turns key events from the fullscreen player into playback, seeking, channel browsing and
 * UI-visibility changes. It returns true when a key is consumed and false to let it pass on. The
 * instance is itself the (KeyEvent) -> Boolean callback, and the caller owns every MutableState
 * field, which the handler reads and writes in place. ACTION_DOWN handles digits, channel keys,
 * wake-up, browsing, seeking and long-press detection. ACTION_UP of OK and media keys then plays,
 * pauses or tunes, and the two phases coordinate only through ignoreClickAfterWakeup and
 * longPressTriggered.
 */
package com.norratec.xtreamtv.ui

import android.view.KeyEvent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.media3.exoplayer.ExoPlayer
import com.norratec.xtreamtv.data.EpgChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * FullscreenKeyHandler — handles D-pad / OK / Media key events when the
 * fullscreen player is active.
 */
internal class FullscreenKeyHandler(
    private val onTuneKey: (digit: Int) -> Unit,
    private val onChannelChange: (Int) -> Unit,
    private val channel: EpgChannel,
    private val exoPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val onPlaySpecificChannel: (EpgChannel) -> Unit,
    private val showAdvancedControls: MutableState<Boolean>,
    private val lastInteractionTime: MutableLongState,
    private val isUiVisible: MutableState<Boolean>,
    private val ignoreClickAfterWakeup: MutableState<Boolean>,
    private val longPressTriggered: MutableState<Boolean>,
    private val feedbackIcon: MutableState<ImageVector?>,
    private val onFetchRelativeChannel: suspend (EpgChannel, Int) -> EpgChannel?,
    private val previewChannel: MutableState<EpgChannel>,
    private val browsingIndex: MutableIntState
) : (ComposeKeyEvent) -> Boolean {

    override fun invoke(keyEvent: ComposeKeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // While the advanced controls are open, every event is left unconsumed for other handlers,
        // including the release of the long-pressed OK key.
        if (showAdvancedControls.value) return false

        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // PRIORITY: Direct digit entry (7-16 are KEYCODE_0 to KEYCODE_9).
                val keyCode = event.keyCode
                // Only the first press counts, so holding a digit enters it once. These checks run
                // before the wake-up step, so digits and channel keys act even while the UI is
                // hidden and do not refresh the interaction time.
                if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && event.repeatCount == 0) {
                    // The digit is the offset from KEYCODE_0; for example, KEYCODE_5 (12) minus 7
                    // gives 5.
                    onTuneKey(keyCode - KeyEvent.KEYCODE_0)
                    return true
                }

                // PRIORITY: Dedicated CHANNEL UP/DOWN keys.
                if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP && event.repeatCount == 0) {
                    onChannelChange(1); return true
                }
                if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN && event.repeatCount == 0) {
                    onChannelChange(-1); return true
                }

                // Every other key press, BACK and unhandled keys included, records the interaction
                // time here before any branch can return.
                lastInteractionTime.longValue = System.currentTimeMillis()

                // Wake-up: if UI hidden, show it and eat the key.
                if (!isUiVisible.value && keyCode != KeyEvent.KEYCODE_BACK) {
                    isUiVisible.value = true
                    // Only OK and play/pause arm the flag, because their ACTION_UP would otherwise
                    // toggle playback right after the key that merely woke the UI.
                    if (keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    ) {
                        ignoreClickAfterWakeup.value = true
                    }
                    return true
                }

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // The index stops at 0 when moving up, while DPAD_DOWN below has no upper
                        // limit here.
                        if (browsingIndex.intValue > 0) browsingIndex.intValue--
                        isUiVisible.value = true
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        browsingIndex.intValue++
                        isUiVisible.value = true
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                        // VOD content seeks 10 s per press, and live channels browse instead. In
                        // the live case the launched coroutine runs after this returns true, so
                        // the key is already consumed before the neighbouring channel is fetched.
                        if (channel.isVod) {
                            exoPlayer.seekTo(exoPlayer.currentPosition + 10_000L)
                            feedbackIcon.value = Icons.Default.FastForward
                            isUiVisible.value = true
                        } else {
                            scope.launch(
                                block = BrowseNextChannel(
                                    onFetchRelativeChannel = onFetchRelativeChannel,
                                    previewChannel = previewChannel,
                                    browsingIndex = browsingIndex,
                                    isUiVisible = isUiVisible,
                                    lastInteractionTime = lastInteractionTime
                                )
                            )
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                        if (channel.isVod) {
                            // Rewind is clamped at zero: from 4,000 ms the target of -6,000
                            // becomes 0.
                            exoPlayer.seekTo((exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L))
                            feedbackIcon.value = Icons.Default.FastRewind
                            isUiVisible.value = true
                        } else {
                            scope.launch(
                                block = BrowsePreviousChannel(
                                    onFetchRelativeChannel = onFetchRelativeChannel,
                                    previewChannel = previewChannel,
                                    browsingIndex = browsingIndex,
                                    isUiVisible = isUiVisible,
                                    lastInteractionTime = lastInteractionTime
                                )
                            )
                        }
                        return true
                    }
                    // BACK is never consumed on either action, even when the UI is hidden, so
                    // outer handlers always see it.
                    KeyEvent.KEYCODE_BACK -> return false
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // A repeat count above zero means the key is being held. Only the first
                        // repeat opens the controls, and the flag stops later repeats and tells
                        // the release not to act as a click. A plain press falls through to return
                        // true.
                        if (event.repeatCount > 0 && !longPressTriggered.value) {
                            longPressTriggered.value = true
                            showAdvancedControls.value = true
                            isUiVisible.value = true
                        }
                    }
                    else -> return false
                }
            }

            KeyEvent.ACTION_UP -> {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_BACK -> return false
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    KeyEvent.KEYCODE_MEDIA_PLAY,
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        // The release that follows a wake-up press is swallowed, and both flags
                        // are reset so the next press behaves normally.
                        if (ignoreClickAfterWakeup.value) {
                            ignoreClickAfterWakeup.value = false
                            longPressTriggered.value = false
                            return true
                        }
                        if (!longPressTriggered.value) {
                            // When browsing has not moved the preview away from the playing
                            // channel, or the content is VOD, OK controls playback. Otherwise it
                            // tunes to the previewed channel.
                            if (channel.isVod || previewChannel.value.id == channel.id) {
                                // The play and pause keys only play or only pause.
                                if (event.keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                                    (exoPlayer.isPlaying && event.keyCode != KeyEvent.KEYCODE_MEDIA_PLAY)) {
                                    // OK and PLAY_PAUSE toggle on isPlaying, so a playing stream
                                    // pauses and a paused one resumes.
                                    exoPlayer.pause()
                                    feedbackIcon.value = Icons.Default.Pause
                                } else {
                                    exoPlayer.play()
                                    feedbackIcon.value = Icons.Default.PlayArrow
                                }
                                isUiVisible.value = true
                            } else {
                                onPlaySpecificChannel(previewChannel.value)
                                isUiVisible.value = true
                            }
                        }
                        // Cleared on every handled release so that a long press affects only the
                        // press it belongs to.
                        longPressTriggered.value = false
                    }
                    else -> return false
                }
            }

            else -> return false
        }
        // Reached only by ACTION_DOWN of OK or by a handled OK or media-key release; every other
        // path has already returned.
        return true
    }
}
