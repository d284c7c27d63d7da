/*
 * Builds one page of channels for display, with today's programme guide for each. It looks up the
 * playlist by URL, runs the paged query that matches the group name, then loads today's programs
 * for the page's tvgIds in one query and fallback logos in another. Each channel's programs are
 * cut down to one EPG source by PlaylistRepository.selectBestEpgSource. They are then laid end to
 * end over local today by PlaylistRepository.normalizeEpgData, so a channel with programs gets a
 * timeline from midnight to midnight with its gaps filled. VOD sections skip the guide and get
 * empty program lists. Nothing is written; every call reads the database afresh.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase
import com.norratec.xtreamtv.data.local.ChannelEntity
import java.util.Calendar

/**
 * Returns one window of channels together with today's EPG for each of them.
 *
 * @param playlistUrl  Active playlist URL.
 * @param isVodSection true to load VOD content, false for Live/TV, null to use the playlist's own flag.
 * @param groupName    Active group filter.
 * @param limit        Viewport window size.
 * @param offset       Scroll offset into the ordered result set.
 */
suspend fun getChannelsWindow(
    context: Context,
    playlistUrl: String,
    isVodSection: Boolean?,
    groupName: String,
    limit: Int,
    offset: Int
): List<EpgChannel> {
    // One dao serves the playlist lookup, the paged query, the program query and the logo lookup
    // below.
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown playlist URL yields an empty window rather than an error.
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return emptyList()
    // playlistId scopes all three paged queries. limit and offset pass straight through, so a
    // limit of 50 with an offset of 100 asks for the 50 rows after the first 100 in the query's
    // order.
    val playlistId = playlist.id
    // Explicit filter takes precedence over the playlist's flag
    val vodSection = isVodSection ?: playlist.isVod

    // One paged query per group kind; favorites are mapped into channel rows
    val pagedChannels = when {
        // "All Channels" and "Favorites" are matched literally and get their own queries, so a
        // real group with either name is never queried by group.
        groupName == "All Channels" -> dao.getAllChannelsPaged(playlistId, vodSection, limit, offset)
        // Favorite rows become channel rows with the group forced to "Favorites" and the favorite
        // flag set, so the mapping below treats both kinds alike.
        groupName == "Favorites" -> dao.getFavoriteChannelsPaged(playlistId, vodSection, limit, offset)
            .map { fav ->
                ChannelEntity(
                    id = fav.id, playlistId = fav.playlistId, channelName = fav.channelName,
                    streamUrl = fav.streamUrl, groupName = "Favorites", groupOrder = fav.groupOrder,
                    number = fav.number, logoUrl = fav.logoUrl, tvgId = fav.tvgId,
                    tvgName = null, isFavorite = true,
                    isVod = fav.isVod, streamId = fav.streamId, licenseType = fav.licenseType,
                    licenseKey = fav.licenseKey, userAgent = fav.userAgent, cookie = fav.cookie,
                    manifestType = fav.manifestType
                )
            }
        else -> dao.getChannelsByGroupPaged(playlistId, groupName, vodSection, limit, offset)
    }

    // An empty page returns before any EPG or logo query runs.
    if (pagedChannels.isEmpty()) return emptyList()

    // Bulk EPG fetch with a single IN query
    val channelTvgIds = pagedChannels.mapNotNull { it.tvgId }.distinct()

    // Today's window, from local midnight to the next local midnight
    val cal = Calendar.getInstance()
    // The window starts at local midnight, not at the current time, so programs that already
    // finished today still fall inside it.
    cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
    // Seconds and milliseconds are cleared as well as hours and minutes, so dayStartMs is an exact
    // midnight and every call on the same day produces the same bounds.
    cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
    // At 14:35 local time, dayStartMs is that same day's 00:00:00.000 local time, in epoch
    // milliseconds.
    val dayStartMs = cal.timeInMillis
    // Adding a calendar day rather than 86,400,000 ms keeps the end at the next local midnight; on
    // a daylight-saving change day the window is 23 or 25 hours long.
    cal.add(Calendar.DAY_OF_YEAR, 1)
    // dayEndMs goes both to the program query and to normalizeEpgData, so a program running past
    // midnight is cut at dayEndMs, and any trailing gap ends there too.
    val dayEndMs = cal.timeInMillis

    // VOD content carries no EPG
    val epgRows = if (!vodSection && channelTvgIds.isNotEmpty())
        // The tvgIds were deduplicated above, so a tvgId shared by several channels appears once
        // in the IN list.
        dao.getProgramsForChannelList(channelTvgIds, dayStartMs, dayEndMs)
    else emptyList()

    // Group by channelTvgId in memory
    val epgByChannel = epgRows.groupBy { it.channelTvgId }

    // Batch fallback logo lookup for channels whose playlist entry has no logo
    val missingLogoIds = pagedChannels
        .filter { it.logoUrl.isNullOrEmpty() && it.tvgId != null }
        .mapNotNull { it.tvgId }
    // If several EPG channel rows share a channelId, associate keeps the last one.
    val fallbackLogoMap = if (missingLogoIds.isNotEmpty())
        // missingLogoIds is not deduplicated, so a tvgId shared by several logo-less channels can
        // repeat in the list. The later lookup uses the channel's tvgId, so a channel whose tvgId
        // has no EPG channel row keeps a null logo.
        dao.getEpgChannelsForList(missingLogoIds).associate { it.channelId to it.logoUrl }
    else emptyMap()

    // The result keeps the page's order, with one entry per channel row.
    return pagedChannels.map { channel ->
        val programs = if (vodSection) emptyList() else (epgByChannel[channel.tvgId] ?: emptyList())
            .let { PlaylistRepository.selectBestEpgSource(it) }
            .let { list ->
                // Convert entities → model and normalize them to today's window
                PlaylistRepository.normalizeEpgData(list.map { p ->
                    EpgProgram(
                        title = p.title.takeIf { it.isNotBlank() } ?: "No Information",
                        description = p.description.takeIf { it.isNotBlank() } ?: "No program information",
                        startTime = p.startTime,
                        endTime = p.endTime,
                        category = p.category,
                        logoUrl = p.logoUrl
                    )
                }, dayStartMs, dayEndMs)
            }
        // isVod reflects the requested section, not each row's own flag.
        EpgChannel(
            id = channel.id,
            tvgId = channel.tvgId,
            number = channel.number.toString(),
            name = channel.channelName,
            groupName = channel.groupName,
            groupOrder = channel.groupOrder,
            logoUrl = channel.logoUrl?.takeIf { it.isNotEmpty() } ?: fallbackLogoMap[channel.tvgId],
            streamUrl = channel.streamUrl,
            programs = programs,
            streamId = channel.streamId,
            licenseType = channel.licenseType,
            licenseKey = channel.licenseKey,
            userAgent = channel.userAgent,
            cookie = channel.cookie,
            manifestType = channel.manifestType,
            isVod = vodSection
        )
    }
}
