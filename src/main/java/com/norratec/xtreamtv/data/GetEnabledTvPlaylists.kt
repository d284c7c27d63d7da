/*
 * Turns each enabled TV playlist row into PlaylistMetadata for display and adds its live channel
 * count from a separate query; every other field is copied straight from the row.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

/**
 * Returns the enabled TV playlists together with their live (non-VOD) channel counts.
 */
suspend fun getEnabledTvPlaylists(
    context: Context
): List<PlaylistMetadata> {
    // Results keep the order of dao.getEnabledTvPlaylists; nothing is filtered or sorted here.
    val dao = AppDatabase.getDatabase(context).dao()
    // Counts only non-VOD channels, and runs one count query per enabled playlist, so the cost
    // grows with the number of playlists.
    return dao.getEnabledTvPlaylists().map { playlist ->
        PlaylistMetadata(
            id = playlist.id,
            name = playlist.name,
            url = playlist.sourceUrl,
            channelCount = dao.getChannelCountAll(playlist.id, isVod = false),
            userAgent = playlist.userAgent,
            isEnabled = playlist.isEnabled,
            updateInterval = playlist.updateInterval,
            lastUpdated = playlist.lastUpdated,
            isVod = playlist.isVod,
            type = playlist.type
        )
    }
}
