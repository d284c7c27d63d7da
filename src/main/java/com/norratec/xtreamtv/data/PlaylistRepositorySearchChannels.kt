/*
 * Searches stored channels for a query and pairs each hit with its playlist's URL. A blank query
 * returns an empty list without touching the database. Playlist URLs are fetched once per playlist
 * ID and cached for this call only.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun searchChannels(query: String, context: Context): List<Pair<EpgChannel, String>> {
    if (query.isBlank()) return emptyList()
    val dao = AppDatabase.getDatabase(context).dao()
    // Wrapping the query in % lets a LIKE match find it anywhere in the text.
    val results = dao.searchChannels("%$query%")
    val urlCache = mutableMapOf<Long, String>()
    
    return results.mapNotNull { entity ->
        val playlistUrl = urlCache.getOrPut(entity.playlistId) {
            // A missing URL is cached as empty, so it is looked up once and its channels are
            // dropped below.
            dao.getPlaylistUrlById(entity.playlistId) ?: ""
        }
        if (playlistUrl.isNotEmpty()) {
            EpgChannel(
                entity.id,
                entity.tvgId,
                entity.number.toString(),
                entity.channelName,
                entity.groupName,
                entity.groupOrder,
                entity.logoUrl,
                entity.streamUrl,
                emptyList(),
                entity.streamId,
                entity.licenseType,
                entity.licenseKey,
                entity.userAgent,
                entity.cookie,
                entity.manifestType,
                entity.isVod
            ) to playlistUrl
        } else null
    }
}
