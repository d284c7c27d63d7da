/*
 * Calls the callback after a 600 ms delay, unless cancelled first.
 */
package com.norratec.xtreamtv.ui

import kotlinx.coroutines.delay

internal suspend fun finishFeedbackAfterDelay(onAnimationFinished: () -> Unit) {
    delay(600)
    onAnimationFinished()
}
