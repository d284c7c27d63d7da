/*
 * Reports whether a stream is hidden in a playlist, resolving the playlist by its URL first.
 */
package com.norratec.xtreamtv.data

import android.content.Context

import com.norratec.xtreamtv.data.local.AppDatabase

/** Whether [streamUrl] is hidden locally (database) for [playlistUrl]. */
suspend fun isChannelHidden(context: Context, playlistUrl: String, streamUrl: String): Boolean {
    val dao = AppDatabase.getDatabase(context).dao()
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return false
    // A null result from the DAO, like an unknown playlist, is read as not hidden.
    return dao.isChannelHidden(playlist.id, streamUrl) ?: false
}
