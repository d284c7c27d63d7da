package com.norratec.xtreamtv.ui

import androidx.compose.ui.focus.FocusRequester

/** Requests focus on the advanced controls panel. */
internal fun requestControlsFocus(controlsFocusRequester: FocusRequester) {
    // Focus moves only if this requester is attached to a composed focusable node.
    controlsFocusRequester.requestFocus()
}
