/*
 * Lists all saved playlists as PlaylistMetadata, copying entity fields and counting each
 * playlist's channels.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun getSavedPlaylists(context: Context): List<PlaylistMetadata> {
    val dao = AppDatabase.getDatabase(context).dao()
    // Here the count is the size of the full channel list fetched for each playlist, while
    // getEnabledVodPlaylists asks the DAO for a count directly.
    return dao.getAllPlaylists().map { e -> 
        PlaylistMetadata(
            id = e.id, name = e.name, url = e.sourceUrl, 
            // Number of all channels stored for this playlist
            channelCount = dao.getAllChannels(e.id).size,
            userAgent = e.userAgent, isEnabled = e.isEnabled, updateInterval = e.updateInterval, 
            lastUpdated = e.lastUpdated, isVod = e.isVod, type = e.type
        ) 
    }
}
