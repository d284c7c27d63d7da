/*
 * Reports whether the playlist stored under a URL is enabled.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun isPlaylistActive(context: Context, playlistUrl: String): Boolean {
    val dao = AppDatabase.getDatabase(context).dao()
    val playlist = dao.getPlaylistByUrl(playlistUrl)
    // A missing playlist reads as inactive.
    return playlist?.isEnabled ?: false
}
