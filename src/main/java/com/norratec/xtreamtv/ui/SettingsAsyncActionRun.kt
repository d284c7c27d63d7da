/*
 * Runs an async settings action, then clears its loading flag.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState

internal suspend fun settingsAsyncActionRun(onClick: suspend () -> Unit, isLoading: MutableState<Boolean>) {
    try {
        onClick()
    } finally {
        // In finally, so a throw or cancellation still clears the flag.
        isLoading.value = false
    }
}
