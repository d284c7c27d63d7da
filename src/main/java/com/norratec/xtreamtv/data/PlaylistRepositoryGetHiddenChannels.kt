/*
 * Finds a playlist by its source URL and returns its hidden channels, filtered by the VOD flag, as
 * EpgChannel values.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun getHiddenChannels(context: Context, playlistUrl: String, isVod: Boolean): List<EpgChannel> {
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown URL gives an empty list rather than an error.
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return emptyList()
    // Channel numbers are turned into strings, and programs stay empty because no guide data is
    // loaded here.
    return dao.getHiddenChannels(playlist.id, isVod).map { c -> 
        EpgChannel(
            id = c.id, tvgId = c.tvgId, number = c.number.toString(), name = c.channelName, 
            groupName = c.groupName, groupOrder = c.groupOrder, logoUrl = c.logoUrl, 
            streamUrl = c.streamUrl, programs = emptyList(), streamId = c.streamId, 
            licenseType = c.licenseType, licenseKey = c.licenseKey, userAgent = c.userAgent, 
            cookie = c.cookie, manifestType = c.manifestType, isVod = c.isVod
        ) 
    }
}
