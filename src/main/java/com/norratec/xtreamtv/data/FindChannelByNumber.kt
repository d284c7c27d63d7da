/*
 * Finds a channel by its number within the playlist stored under the given URL and builds an
 * EpgChannel carrying that channel's guide for the current local day. It returns null when either
 * the playlist or the channel is missing. Raw guide rows pass through selectBestEpgSource and then
 * normalizeEpgData, with blank titles and descriptions replaced by fallback text.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase
import java.util.Calendar

internal suspend fun findChannelByNumber(context: Context, playlistUrl: String, number: Int): EpgChannel? {
    val dao = AppDatabase.getDatabase(context).dao()
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return null
    val channel = dao.getChannelByNumber(playlist.id, number) ?: return null
    // A channel without a tvgId gets an empty program list rather than null.
    val epgPrograms = channel.tvgId?.let { tvgId ->
        // Today's programs, from local midnight to the next midnight
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val startOfDay = cal.timeInMillis
        // Adding a calendar day rather than a fixed 24 hours keeps the end at the next local
        // midnight even on a 23- or 25-hour day.
        cal.add(Calendar.DAY_OF_YEAR, 1)
        val endOfDay = cal.timeInMillis
        val raw = dao.getProgramsForChannel(tvgId, startOfDay, endOfDay)
        // The same day bounds used for the query are handed to normalization.
        PlaylistRepository.normalizeEpgData(
            PlaylistRepository.selectBestEpgSource(raw).map {
                EpgProgram(
                    title = it.title.takeIf { t -> !t.isBlank() } ?: "No Information",
                    description = it.description.takeIf { d -> !d.isBlank() } ?: "No program information",
                    startTime = it.startTime,
                    endTime = it.endTime,
                    category = it.category,
                    logoUrl = it.logoUrl
                )
            },
            startOfDay,
            endOfDay
        )
    } ?: emptyList()
    return EpgChannel(
        id = channel.id,
        tvgId = channel.tvgId,
        number = channel.number.toString(),
        name = channel.channelName,
        groupName = channel.groupName,
        groupOrder = channel.groupOrder,
        logoUrl = channel.logoUrl,
        streamUrl = channel.streamUrl,
        programs = epgPrograms,
        streamId = channel.streamId,
        licenseType = channel.licenseType,
        licenseKey = channel.licenseKey,
        userAgent = channel.userAgent,
        cookie = channel.cookie,
        manifestType = channel.manifestType,
        isVod = channel.isVod
    )
}
