/*
 * Checks whether a group name is among the hidden groups of the playlist found by its URL.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun isGroupHidden(context: Context, playlistUrl: String, groupName: String): Boolean {
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown playlist URL yields false.
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return false
    return dao.getHiddenGroupNames(playlist.id).contains(groupName)
}
