/*
 * Clears the hidden flag on one channel of a playlist found by its URL, then notifies of the
 * change.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun unhideChannel(context: Context, playlistUrl: String, channel: EpgChannel) {
    val dao = AppDatabase.getDatabase(context).dao()
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return
    // The channel is matched by its stream URL within the playlist, not by name.
    dao.setChannelHiddenStatusByUrl(playlist.id, channel.streamUrl, false)
    PlaylistRepository.notifyDataChanged()
}
