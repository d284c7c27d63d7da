/*
 * Writes a playlist's new name and user agent by id, then notifies of the change.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun updatePlaylistDetails(context: Context, playlistId: Long, newName: String, newUserAgent: String) {
    val dao = AppDatabase.getDatabase(context).dao()
    // No existence check is made, so an unknown id still leads to a notification.
    dao.updatePlaylistDetails(playlistId, newName, newUserAgent)
    PlaylistRepository.notifyDataChanged()
}
