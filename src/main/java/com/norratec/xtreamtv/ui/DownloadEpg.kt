/*
 * Both suspend functions download and parse an EPG from the URL held in state through
 * PlaylistRepository, then write the outcome into Compose state owned by the caller.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistRepository

suspend fun downloadEpgSource(
    context: Context,
    epgUrl: MutableState<String>,
    isError: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    step: MutableIntState
) {
    val result = PlaylistRepository.downloadAndParseEpg(context, epgUrl.value)

    if (result.isSuccess) {
        isError.value = false
        statusMessage.value = "Success! EPG Saved."
    } else {
        isError.value = true
        // Uses fixed text when the failure has no message.
        statusMessage.value =
            result.exceptionOrNull()?.message ?: "Download Failed"
    }
    // Runs after either outcome, so reaching step 2 does not by itself mean success, and callers
    // must check isError.
    step.intValue = 2
}

internal suspend fun downloadWizardEpg(
    context: Context,
    epgUrlText: MutableState<String>,
    isError: MutableState<Boolean>,
    step: MutableIntState,
    statusMessage: MutableState<String>
) {
    val result = PlaylistRepository.downloadAndParseEpg(context, epgUrlText.value)
    // On success statusMessage keeps its earlier text, and only a failure writes it; both branches
    // end on step 5.
    if (result.isSuccess) {
        isError.value = false
        step.intValue = 5
    } else {
        statusMessage.value = result.exceptionOrNull()?.message ?: "Download failed"
        isError.value = true
        step.intValue = 5
    }
}
