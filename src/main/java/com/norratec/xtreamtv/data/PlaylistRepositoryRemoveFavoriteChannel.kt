/*
 * Unfavorites a channel in the playlist found by its URL, renumbering the remaining favorites and
 * clearing the channel's flag, then notifies listeners.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun removeFavoriteChannel(context: Context, playlistUrl: String, channel: EpgChannel) {
    val dao = AppDatabase.getDatabase(context).dao()
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return
    val existing = dao.getFavoriteChannelByUrl(playlist.id, channel.streamUrl)
    if (existing != null) {
        dao.deleteFavoriteChannelByUrl(playlist.id, channel.streamUrl)
        // Passes the removed row's number and VOD kind so later favorites can be shifted down.
        dao.decrementFavoriteNumbersAfter(playlist.id, channel.isVod, existing.number)
    }
    // Runs even without a favorite row, so the flag is always cleared.
    dao.setFavoriteStatusByUrl(playlist.id, channel.streamUrl, false)
    PlaylistRepository.notifyDataChanged()
}
