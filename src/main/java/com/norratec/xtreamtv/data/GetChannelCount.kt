/*
 * Counts a playlist's channels in one group, returning 0 when no playlist matches the URL.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

internal suspend fun getChannelCount(
    context: Context,
    playlistUrl: String,
    isVodSection: Boolean?,
    groupName: String
): Int {
    val dao = AppDatabase.getDatabase(context).dao()
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return 0
    // An explicit section choice overrides the playlist's own VOD flag
    val filterIsVod = isVodSection ?: playlist.isVod
    // Any name other than the two special ones is taken as a literal group name, so a real group
    // called "Favorites" would count favorites instead.
    return when (groupName) {
        "All Channels" -> dao.getChannelCountAll(playlist.id, filterIsVod)
        "Favorites" -> dao.getChannelCountFavorites(playlist.id, filterIsVod)
        else -> dao.getChannelCountByGroup(playlist.id, groupName, filterIsVod)
    }
}
