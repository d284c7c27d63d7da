package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun getHiddenGroupNamesList(context: Context, playlistUrl: String): List<String> {
    val db = AppDatabase.getDatabase(context).dao()
    // An unknown playlist URL yields an empty list, not an error.
    val playlist = db.getPlaylistByUrl(playlistUrl) ?: return emptyList()
    return db.getHiddenGroupNames(playlist.id)
}
