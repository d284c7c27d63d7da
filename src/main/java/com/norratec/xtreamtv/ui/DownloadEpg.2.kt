package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun downloadEpg(
    context: Context,
    epgUrlText: MutableState<String>,
    isError: MutableState<Boolean>,
    step: MutableIntState,
    statusMessage: MutableState<String>
) {
    // Both outcomes move to step 5. Only isError and the status message tell success from failure.
    val result = PlaylistRepository.downloadAndParseEpg(context, epgUrlText.value)
    if (result.isSuccess) {
        isError.value = false
        step.intValue = 5
    } else {
        statusMessage.value = result.exceptionOrNull()?.message ?: "Download failed"
        isError.value = true
        step.intValue = 5
    }
}
