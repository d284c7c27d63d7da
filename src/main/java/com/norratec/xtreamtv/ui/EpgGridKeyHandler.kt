/*
 * Handles D-pad and Enter key events for the program grid, moving focus between channel rows and
 * between the programs of a row, and reporting clicks. Focus lives in two shared states, the row
 * index and a focused time. Each move updates these and then hands them, with the scroll
 * animatables and sizes, to animateScrollToFocus. Returning true consumes an event; false leaves
 * it unhandled, as at the bottom row or when no program matches the focused time. Select and Enter
 * are split across key down and key up, with isLongPressHandled carried between the two, so one
 * press gives either a click or a long click.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import com.norratec.xtreamtv.data.EpgChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Only focusedChannelIndex, focusedTime and isLongPressHandled are written here; the sizes, scroll
 * animatables, midnight and pxPerMinute are only passed on to animateScrollToFocus.
 */
internal class EpgGridKeyHandler(
    private val width: Float,
    private val height: Float,
    private val onFocusLiveButton: () -> Unit,
    private val channels: List<EpgChannel?>,
    private val onNavigateLeft: () -> Unit,
    private val onProgramClick: (EpgChannel) -> Unit,
    private val focusedChannelIndex: MutableIntState,
    private val scope: CoroutineScope,
    private val rowHeightPx: Float,
    private val headerHeightPx: Float,
    private val scrollY: Animatable<Float, AnimationVector1D>,
    private val midnight: Long,
    private val pxPerMinute: Float,
    private val scrollX: Animatable<Float, AnimationVector1D>,
    private val focusedTime: MutableLongState,
    private val isLongPressHandled: MutableState<Boolean>,
    private val onProgramLongClick: (EpgChannel) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        val action = event.action
        val keyCode = event.keyCode
        // repeatCount is above zero only for the auto-repeated down events sent while a key is
        // held.
        val repeatCount = event.repeatCount

        if (action == android.view.KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                    if (focusedChannelIndex.intValue > 0) {
                        focusedChannelIndex.intValue--
                        animateScrollToFocus(
                            scope,
                            channels,
                            rowHeightPx,
                            headerHeightPx,
                            scrollY,
                            focusedChannelIndex,
                            midnight,
                            pxPerMinute,
                            scrollX,
                            focusedTime,
                            width,
                            height
                        )
                        return true
                    } else {
                        // At row 0 the index is still decremented, to -1, before focus is handed
                        // to the live button.
                        focusedChannelIndex.intValue--
                        onFocusLiveButton()
                        return true
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // The key is consumed only while a lower row exists; at lastIndex false is
                    // returned and the event stays unhandled here.
                    if (focusedChannelIndex.intValue < channels.lastIndex) {
                        focusedChannelIndex.intValue++
                        animateScrollToFocus(
                            scope,
                            channels,
                            rowHeightPx,
                            headerHeightPx,
                            scrollY,
                            focusedChannelIndex,
                            midnight,
                            pxPerMinute,
                            scrollX,
                            focusedTime,
                            width,
                            height
                        )
                        return true
                    }
                    return false
                }
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // The focused program is looked up from the row and the focused time; with no
                    // row or no program there, false is returned.
                    val currentProgram = getProgramAt(channels, focusedChannelIndex.intValue, focusedTime.longValue)
                    val channel = channels.getOrNull(focusedChannelIndex.intValue)
                    if (channel != null && currentProgram != null) {
                        // Example: if the focused program is at index 3, index 2 becomes focused
                        // by setting focusedTime to its startTime + 1000, a point just after that
                        // program's start.
                        val idx = channel.programs.indexOf(currentProgram)
                        if (idx > 0) {
                            val prev = channel.programs[idx - 1]
                            focusedTime.longValue = prev.startTime + 1000
                            animateScrollToFocus(
                                scope,
                                channels,
                                rowHeightPx,
                                headerHeightPx,
                                scrollY,
                                focusedChannelIndex,
                                midnight,
                                pxPerMinute,
                                scrollX,
                                focusedTime,
                                width,
                                height
                            )
                        } else {
                            // At the first program of the row, pass left navigation on
                            onNavigateLeft()
                        }
                        return true
                    }
                    return false
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val currentProgram = getProgramAt(channels, focusedChannelIndex.intValue, focusedTime.longValue)
                    val channel = channels.getOrNull(focusedChannelIndex.intValue)
                    if (channel != null && currentProgram != null) {
                        val idx = channel.programs.indexOf(currentProgram)
                        // At the last program the key is still consumed without moving, so it is
                        // not passed on.
                        if (idx < channel.programs.lastIndex) {
                            val next = channel.programs[idx + 1]
                            focusedTime.longValue = next.startTime + 1000
                            animateScrollToFocus(
                                scope,
                                channels,
                                rowHeightPx,
                                headerHeightPx,
                                scrollY,
                                focusedChannelIndex,
                                midnight,
                                pxPerMinute,
                                scrollX,
                                focusedTime,
                                width,
                                height
                            )
                        }
                        return true
                    }
                    return false
                }
                android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> {
                    // A held key produces repeats. The first repeat fires onProgramLongClick for
                    // the focused row's channel and sets the flag, so later repeats do nothing.
                    if (repeatCount > 0) {
                        if (!isLongPressHandled.value) {
                            channels.getOrNull(focusedChannelIndex.intValue)?.let { chan ->
                                onProgramLongClick(chan)
                                isLongPressHandled.value = true
                            }
                        }
                        return true
                    }
                    // The initial down event is consumed without action; the click is decided on
                    // key up.
                    return true
                }
            }
        } else if (action == android.view.KeyEvent.ACTION_UP) {
            when (keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> {
                    // A click fires only if no long click happened during this press.
                    if (!isLongPressHandled.value) {
                        channels.getOrNull(focusedChannelIndex.intValue)?.let { channel ->
                            onProgramClick(channel)
                        }
                    }
                    // The flag is reset after the check, so the next press starts fresh whether or
                    // not a long click fired.
                    isLongPressHandled.value = false
                    return true
                }
            }
        }
        // All other keys and actions are left unhandled.
        return false
    }

}
