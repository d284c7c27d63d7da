/*
 * Unhides a group in a playlist found by its URL by deleting its hidden-group row, then notifies.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun unhideGroup(context: Context, playlistUrl: String, groupName: String) {
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown playlist URL returns early, so nothing is deleted and no notification is sent.
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return
    dao.deleteHiddenGroup(playlist.id, groupName)
    PlaylistRepository.notifyDataChanged()
}
