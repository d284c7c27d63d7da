package com.norratec.xtreamtv.ui

import android.view.KeyEvent
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/**
 * GroupFocusKeyHandler — intercepts DPAD_UP input on the focused group row and
 * moves focus to the live button instead.
 */
internal class GroupFocusKeyHandler(
    private val onFocusLiveButton: () -> Unit
) : (ComposeKeyEvent) -> Boolean {

    override fun invoke(keyEvent: ComposeKeyEvent): Boolean {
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
