/*
 * Looks up one stored channel of a playlist from an encoded key and builds an EpgChannel with
 * today's program guide. The playlist is found by its URL, and the key is split into group order,
 * channel name and group name for the channel query. Programs are fetched only when the channel
 * has a tvgId, and a missing playlist or channel yields null.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase
import com.norratec.xtreamtv.utils.decodeChannelKey
import java.util.Calendar

suspend fun findChannelByKey(
    context: Context,
    playlistUrl: String,
    key: String
): EpgChannel? {
    val dao = AppDatabase.getDatabase(context).dao()
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return null
    val (groupOrder, channelName, groupName) = decodeChannelKey(key)
    val ch = dao.getChannelByKey(
        playlist.id,
        groupOrder,
        channelName,
        groupName
    ) ?: return null

    // Without a tvgId there is nothing to match in the guide, so programs stays an empty list.
    val epgData = if (ch.tvgId != null) {
        val cal = Calendar.getInstance()
        // Truncates the current local time to midnight, so 14:30 becomes 00:00 of the same day.
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0);      cal.set(Calendar.MILLISECOND, 0)
        val today = cal.timeInMillis
        // Adding one DAY_OF_YEAR rolls over month and year ends, giving the next midnight as the
        // window end.
        cal.add(Calendar.DAY_OF_YEAR, 1)
        val tomorrow = cal.timeInMillis
        val raw = PlaylistRepository.selectBestEpgSource(
            dao.getProgramsForChannel(ch.tvgId, today, tomorrow)
        ).map {
            // Blank titles and descriptions are replaced with placeholder text.
            EpgProgram(
                title       = it.title.takeIf { t -> t.isNotBlank() } ?: "No Information",
                description = it.description.takeIf { d -> d.isNotBlank() } ?: "No program information",
                startTime   = it.startTime,
                endTime     = it.endTime,
                category    = it.category,
                logoUrl     = it.logoUrl
            )
        }
        // The same midnight bounds used for the query are passed on here.
        PlaylistRepository.normalizeEpgData(raw, dayStart = today, dayEnd = tomorrow)
    } else emptyList()

    return EpgChannel(
        id             = ch.id,
        tvgId          = ch.tvgId,
        number         = ch.number.toString(),
        name           = ch.channelName,
        groupName      = ch.groupName,
        groupOrder     = ch.groupOrder,
        logoUrl        = ch.logoUrl,
        streamUrl      = ch.streamUrl,
        programs       = epgData,
        streamId       = ch.streamId,
        licenseType    = ch.licenseType,
        licenseKey     = ch.licenseKey,
        userAgent      = ch.userAgent,
        cookie         = ch.cookie,
        manifestType   = ch.manifestType,
        isVod          = ch.isVod
    )
}
