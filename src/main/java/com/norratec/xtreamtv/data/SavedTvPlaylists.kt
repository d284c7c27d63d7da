/*
 * Builds metadata for every saved TV playlist, pairing each stored entity's fields with a channel
 * count queried separately.
 */
package com.norratec.xtreamtv.data

import android.content.Context

import com.norratec.xtreamtv.data.local.AppDatabase

/** All TV playlists currently saved in the local database as [PlaylistMetadata]. */
suspend fun getSavedTvPlaylists(context: Context): List<PlaylistMetadata> {
    val dao = AppDatabase.getDatabase(context).dao()
    // Arguments are positional, so their order must match the PlaylistMetadata constructor.
    return dao.getAllTvPlaylists().map { entity ->
        PlaylistMetadata(
            entity.id,
            entity.name,
            entity.sourceUrl,
            dao.getChannelCountAll(entity.id, false),
            entity.userAgent,
            entity.isEnabled,
            entity.updateInterval,
            entity.lastUpdated,
            entity.isVod,
            entity.type,
        )
    }
}
