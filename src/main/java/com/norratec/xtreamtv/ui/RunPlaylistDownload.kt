/*
 * Downloads and parses a playlist from the form's fields, then moves the form forward on success
 * or back with an error message on failure.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistRepository
import com.norratec.xtreamtv.data.PlaylistResult

internal suspend fun runPlaylistDownload(
    context: Context,
    urlText: MutableState<String>,
    userAgentText: MutableState<String>,
    isVod: MutableState<Boolean>,
    playlistType: MutableIntState,
    usernameText: MutableState<String>,
    passwordText: MutableState<String>,
    macText: MutableState<String>,
    deviceIdText: MutableState<String>,
    deviceId2Text: MutableState<String>,
    serialNumberText: MutableState<String>,
    parsingResult: MutableState<PlaylistResult?>,
    playlistId: MutableState<Long?>,
    playlistNameText: MutableState<String>,
    epgUrlText: MutableState<String>,
    step: MutableIntState,
    statusMessage: MutableState<String>,
    isError: MutableState<Boolean>
) {
    val triedUrl = urlText.value
    // Blank text fields are sent as null, not as empty strings, so the repository treats them as
    // absent.
    val triedUA = userAgentText.value.ifBlank { null }
    val result = PlaylistRepository.downloadAndParsePlaylist(
        context,
        triedUrl,
        triedUA,
        isVod.value,
        playlistType.intValue,
        usernameText.value.ifBlank { null },
        passwordText.value.ifBlank { null },
        macText.value.ifBlank { null },
        deviceIdText.value.ifBlank { null },
        deviceId2Text.value.ifBlank { null },
        serialNumberText.value.ifBlank { null }
    )
    // On success, the parsed result fills the id, name and EPG fields and step becomes 2; a
    // missing name falls back to "My Playlist" and a missing EPG URL to empty text.
    if (result.isSuccess) {
        parsingResult.value = result.getOrNull()
        playlistId.value = parsingResult.value?.playlistId
        playlistNameText.value = parsingResult.value?.playlistName ?: "My Playlist"
        epgUrlText.value = parsingResult.value?.embeddedEpgUrl ?: ""
        step.intValue = 2
    } else {
        // On failure, step returns to 0 with isError set, showing the exception's message or
        // "Error" when it has none.
        statusMessage.value = result.exceptionOrNull()?.message ?: "Error"
        isError.value = true
        step.intValue = 0
    }
}
