/*
 * Returns the hidden group names of the playlist stored under the given URL.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun getHiddenGroups(context: Context, playlistUrl: String): List<String> {
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown URL returns an empty list.
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return emptyList()
    return dao.getHiddenGroupNames(playlist.id)
}
