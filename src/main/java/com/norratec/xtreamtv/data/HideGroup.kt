/*
 * Hides a group by storing a hidden-group row keyed by playlist id and group name, then asks the
 * repository to refresh.
 */
package com.norratec.xtreamtv.data

import android.content.Context

import com.norratec.xtreamtv.data.local.AppDatabase
import com.norratec.xtreamtv.data.local.HiddenGroupEntity

/** Hides a whole group locally (database) for [playlistUrl]. */
suspend fun hideGroup(context: Context, playlistUrl: String, groupName: String) {
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown playlist URL returns early, so no row is stored and no refresh is triggered.
    val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return
    dao.insertHiddenGroup(HiddenGroupEntity(playlist.id, groupName))
    PlaylistRepository.notifyDataChanged() // Trigger refresh
}
