/*
 * Checks whether a stream URL is marked favorite in the playlist found by its URL.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun isFavoriteChannel(context: Context, playlistUrl: String, streamUrl: String): Boolean {
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown playlist URL means not favorite.
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return false
    return dao.isFavorite(playlist.id, streamUrl) > 0
}
