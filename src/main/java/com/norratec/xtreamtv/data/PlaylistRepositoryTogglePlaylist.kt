/*
 * Enables or disables a stored playlist by id, then calls PlaylistRepository's notifyDataChanged.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun PlaylistRepository.togglePlaylist(context: Context, playlistId: Long, isEnable: Boolean) {
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown id skips both the status write and the notification.
    dao.getPlaylistById(playlistId)?.let { entity ->
        dao.setPlaylistStatus(entity.id, isEnable)
        notifyDataChanged()
    }
}
