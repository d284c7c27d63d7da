/*
 * A key handler for the Search row that turns DPAD_UP into a jump to the live button and lets
 * every other key pass through.
 */
package com.norratec.xtreamtv.ui

import android.view.KeyEvent
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/**
 * SearchRowKeyHandler — intercepts DPAD_UP input on the focused Search row and
 * moves focus to the live button instead.
 */
internal class SearchRowKeyHandler(
    private val onFocusLiveButton: () -> Unit
) : (ComposeKeyEvent) -> Boolean {

    override fun invoke(keyEvent: ComposeKeyEvent): Boolean {
        // The native Android event carries the action and key code that the check below needs.
        val event = keyEvent.nativeKeyEvent
        // Only the DOWN event is consumed. Its UP and all other keys return false and keep default
        // focus handling.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            onFocusLiveButton()
            return true
        }
        return false
    }
}
