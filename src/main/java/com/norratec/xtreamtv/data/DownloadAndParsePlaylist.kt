package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase
import com.norratec.xtreamtv.data.local.PlaylistEntity
import com.norratec.xtreamtv.services.SharedPreference
import com.norratec.xtreamtv.utils.encodeChannelKey
import java.net.URLEncoder
import java.util.UUID

/**
 * Shared logic for downloading, parsing, and syncing a playlist
 *
 * @param context Application context
 * @param playlistUrl URL of the playlist to download and parse
 * @param userAgent Custom User-Agent string (falls back to the stored playlist's, then the app default, if null or blank)
 * @param isVod Whether this playlist contains VOD content
 * @param type Playlist type (Xtream=1, Stalker=2, anything else is M3U)
 * @param username Username for Xtream Codes (optional)
 * @param password Password for Xtream Codes (optional)
 * @param macAddress MAC address for a Stalker portal (optional)
 * @param deviceId Device ID (optional)
 * @param deviceId2 Device ID 2 (optional)
 * @param serialNumber Serial number (optional)
 * @return Result containing PlaylistResult with playlist ID, name, channel count and EPG URL
 */
internal suspend fun downloadAndParsePlaylist(
    context: Context,
    playlistUrl: String,
    userAgent: String?,
    isVod: Boolean,
    type: Int,
    username: String? = null,
    password: String? = null,
    macAddress: String? = null,
    deviceId: String? = null,
    deviceId2: String? = null,
    serialNumber: String? = null
): Result<PlaylistResult> {
    // Every failure, including the argument checks and the unsupported type below, comes back as
    // Result.failure rather than being thrown to the caller.
    return try {
        val dao = AppDatabase.getDatabase(context).dao()

        // 1. Get existing playlist from database (if any)
        val existingPlaylist: PlaylistEntity? = dao.getPlaylistByUrl(playlistUrl)

        // 2. Resolve User-Agent (priority: param > existing > default)
        val effectiveUserAgent = userAgent?.takeIf { it.isNotBlank() }
            ?: existingPlaylist?.userAgent?.takeIf { it.isNotBlank() }
            ?: SharedPreference.userAgent

        // 3. Get favorites from existing playlist
        val existingFavorites = existingPlaylist?.let {
            dao.getAllFavoriteChannels(it.id)
        } ?: emptyList()

        // A channel stays a favorite if any one of stream ID, URL or position key matches, so it
        // survives a provider changing its URL or its ID.
        val favoriteUrls = existingFavorites.map { it.streamUrl }.toSet()
        val favoriteStreamIds = existingFavorites.mapNotNull { it.streamId }.toSet()
        val favoriteByPosition = existingFavorites.map { fav ->
            encodeChannelKey(fav.groupOrder, fav.channelName, fav.groupName)
        }.toSet()

        // 4. Get hidden channels from existing playlist
        val hiddenChannels = existingPlaylist?.let {
            dao.getHiddenChannels(it.id, isVod)
        } ?: emptyList()

        // Only hidden channels of the same VOD kind are carried over, since the lookup is filtered
        // by isVod.
        val hiddenUrls = hiddenChannels.map { it.streamUrl }.toSet()
        val hiddenStreamIds = hiddenChannels.mapNotNull { it.streamId }.toSet()
        val hiddenByPosition = hiddenChannels.map { channel ->
            encodeChannelKey(channel.groupOrder, channel.channelName, channel.groupName)
        }.toSet()

        // 5. Determine playlist name and download/parse based on type
        var detectedName = existingPlaylist?.name ?: PlaylistRepository.urlToName(playlistUrl) ?: UUID.randomUUID().toString()
        var epgUrl: String? = null

        val newChannels = when (type) {
            1 -> {
                // Xtream Codes API
                if (username == null) throw IllegalArgumentException("Username required for Xtream Codes")
                if (password == null) throw IllegalArgumentException("Password required for Xtream Codes")
                val channels = PlaylistRepository.parseXtreamApi(playlistUrl, username, password, isVod, 0, effectiveUserAgent)
                epgUrl = "${playlistUrl.removeSuffix("/")}/xmltv.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
                channels
            }
            2 -> {
                // Stalker Portal (TODO)
                throw UnsupportedOperationException("Stalker portal parsing to be implemented")
            }
            else -> {
                // M3U Default
                val (content, extractedName) = PlaylistRepository.downloadString(playlistUrl, effectiveUserAgent)
                // A name inside the M3U content takes precedence over the one returned with the
                // download. A blank one from the download is ignored.
                val finalExtractedName = PlaylistRepository.extractPlaylistName(content) ?: extractedName?.takeIf { it.isNotBlank() }
                // An M3U-derived name is applied only to new playlists, so a user's existing name
                // is never overwritten.
                if (existingPlaylist == null && finalExtractedName != null) {
                    detectedName = finalExtractedName
                }
                epgUrl = PlaylistRepository.extractXTvgUrl(content)
                PlaylistRepository.parseM3uToChannels(content, 0, effectiveUserAgent, isVod)
            }
        }

        // This check runs before anything is deleted, so an empty response leaves the stored
        // channels intact.
        if (newChannels.isEmpty()) {
            throw Exception("Playlist returned 0 channels. Please check the URL or your provider status.")
        }

        // 6. Safety check against abnormally small updates
        if (existingPlaylist != null) {
            val existingCount = dao.getChannelCountAll(existingPlaylist.id, isVod)
            // With 120 stored channels and 3 new ones the update is aborted. With 4 stored and 1
            // new it proceeds, because small playlists are not protected.
            if (existingCount >= 5 && newChannels.size < 5) {
                val channelNames = newChannels.joinToString(", ") { it.channelName }
                throw Exception("Suspicious update detected. Provider returned abnormal data: [$channelNames]. Update aborted to protect your settings.")
            }
        }

        // 7. Mark favorites and hidden channels by stream ID, URL or position
        val channelsWithFavorites = newChannels.map { channel ->
            val channelPosKey = encodeChannelKey(channel.groupOrder, channel.channelName, channel.groupName)

            val isFav = (channel.streamId != null && favoriteStreamIds.contains(channel.streamId))
                    || favoriteUrls.contains(channel.streamUrl)
                    || favoriteByPosition.contains(channelPosKey)

            val isHid = (channel.streamId != null && hiddenStreamIds.contains(channel.streamId))
                    || hiddenUrls.contains(channel.streamUrl)
                    || hiddenByPosition.contains(channelPosKey)

            // Flags set by the parser are replaced by the carried-over favorite and hidden state.
            channel.copy(
                isFavorite = isFav,
                isHidden = isHid
            )
        }

        // 8. Update or insert playlist metadata
        val playlistId = if (existingPlaylist != null) {
            // Update existing playlist
            val updatedPlaylist = existingPlaylist.copy(
                userAgent = effectiveUserAgent,
                lastUpdated = System.currentTimeMillis(),
                isVod = isVod,
                type = type,
                username = username,
                password = password,
                macAddress = macAddress,
                deviceId = deviceId,
                deviceId2 = deviceId2,
                serialNumber = serialNumber
            )
            // The name is kept, but credentials and device fields are replaced by the arguments,
            // including nulls when they are not passed.
            dao.updatePlaylist(updatedPlaylist)
            existingPlaylist.id
        } else {
            // Insert new playlist
            val newPlaylist = PlaylistEntity(
                name = detectedName,
                sourceUrl = playlistUrl,
                userAgent = effectiveUserAgent,
                lastUpdated = System.currentTimeMillis(),
                isVod = isVod,
                type = type,
                username = username,
                password = password,
                macAddress = macAddress,
                deviceId = deviceId,
                deviceId2 = deviceId2,
                serialNumber = serialNumber
            )
            // The value returned by the insert is used as the new playlist's ID for the channels.
            dao.insertPlaylist(newPlaylist)
        }

        // 9. Update playlistId in channels
        val finalChannels = channelsWithFavorites.map { it.copy(playlistId = playlistId) }

        // 10. Delete all existing channels for this playlist
        dao.deleteChannelsByPlaylist(playlistId)

        // 11. Insert new channels in batches of 500
        finalChannels.chunked(500).forEach { chunk ->
            dao.insertChannels(chunk)
        }

        // 12. Notify that the data changed
        PlaylistRepository.notifyDataChanged()

        // For an existing playlist, detectedName is the stored name rather than anything read from
        // the download.
        Result.success(
            PlaylistResult(
                playlistId = playlistId,
                count = finalChannels.size,
                playlistName = detectedName,
                embeddedEpgUrl = epgUrl
            )
        )
    } catch (e: Exception) {
        Result.failure(e)
    }
}
