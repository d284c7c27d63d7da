/*
 * Moves focus onto the overlay through its focus requester.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.ui.focus.FocusRequester

suspend fun focusFullscreenOverlay(overlayFocusRequester: FocusRequester) {
    overlayFocusRequester.requestFocus()
}
