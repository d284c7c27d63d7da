/*
 * Marks one channel hidden by resolving the playlist from its URL and flagging the channel by
 * stream URL, then asks the repository to refresh.
 */
package com.norratec.xtreamtv.data

import android.content.Context

import com.norratec.xtreamtv.data.local.AppDatabase

/** Hides a channel locally (database) for [playlistUrl]. */
suspend fun hideChannel(context: Context, playlistUrl: String, channel: EpgChannel) {
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown playlist URL ends the call silently, with nothing written and no refresh sent.
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return
    dao.setChannelHiddenStatusByUrl(playlist.id, channel.streamUrl, true)
    PlaylistRepository.notifyDataChanged() // Trigger refresh
}
