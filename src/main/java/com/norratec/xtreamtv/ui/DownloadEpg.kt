package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistRepository

suspend fun downloadEpg(
    context: Context,
    epgUrl: MutableState<String>,
    isError: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    step: MutableIntState
) {
    // Advances to step 2 whether the download succeeded or failed; isError tells which.
    val result = PlaylistRepository.downloadAndParseEpg(context, epgUrl.value)

    if (result.isSuccess) {
        isError.value = false
        statusMessage.value = "Success! EPG Saved."
    } else {
        isError.value = true
        // Falls back to a fixed text when the failure carries no message.
        statusMessage.value =
            result.exceptionOrNull()?.message ?: "Download Failed"
    }
    step.intValue = 2
}
