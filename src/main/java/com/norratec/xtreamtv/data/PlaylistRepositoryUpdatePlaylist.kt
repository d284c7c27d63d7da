/*
 * Refreshes a stored playlist by downloading and parsing it again with its saved settings. The
 * outcome is reduced to a Result<Boolean>.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun updatePlaylist(context: Context, metadata: PlaylistMetadata): Result<Boolean> {
    val dao = AppDatabase.getDatabase(context).dao()
    // Only metadata.id is read. The stored entity supplies every download argument, so other
    // metadata fields have no effect.
    val entity = dao.getPlaylistById(metadata.id) ?: return Result.failure(Exception("Playlist not found"))

    // Re-download using existing credentials from DB
    val result = downloadAndParsePlaylist(
        context = context,
        playlistUrl = entity.sourceUrl,
        userAgent = entity.userAgent,
        isVod = entity.isVod,
        type = entity.type,
        username = entity.username,
        password = entity.password,
        macAddress = entity.macAddress,
        deviceId = entity.deviceId,
        deviceId2 = entity.deviceId2,
        serialNumber = entity.serialNumber
    )

    // The download's success value is discarded and mapped to true. A failure keeps the original
    // exception, or a generic one if none exists.
    return if (result.isSuccess) Result.success(true)
    else Result.failure(result.exceptionOrNull() ?: Exception("Update Failed"))
}
