/*
 * Builds display metadata for each playlist the DAO reports as enabled VOD, copying entity fields
 * into PlaylistMetadata and adding a channel count per playlist.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun getEnabledVodPlaylists(context: Context): List<PlaylistMetadata> {
    val dao = AppDatabase.getDatabase(context).dao()
    // Each playlist triggers its own count query inside the map, so no playlists means no count
    // queries.
    return dao.getEnabledVodPlaylists().map { e -> 
        PlaylistMetadata(
            id = e.id, name = e.name, url = e.sourceUrl, 
            // Count of this playlist's channels as reported by the database
            channelCount = dao.getChannelCountAll(e.id, true), 
            userAgent = e.userAgent, 
            isEnabled = e.isEnabled, updateInterval = e.updateInterval, lastUpdated = e.lastUpdated, isVod = e.isVod, type = e.type
        ) 
    }
}
