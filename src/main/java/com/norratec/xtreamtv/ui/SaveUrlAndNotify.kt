/*
 * Passes the URL to onSuccess first, then stores it in shared preferences only when the playlist
 * is not VOD.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.services.SharedPreference

internal fun saveUrlAndNotify(
    onSuccess: (String) -> Unit,
    urlText: MutableState<String>,
    isVod: MutableState<Boolean>
) {
    onSuccess(urlText.value)
    if (!isVod.value) {
        SharedPreference.savePlaylistUrl(urlText.value)
    }
}
