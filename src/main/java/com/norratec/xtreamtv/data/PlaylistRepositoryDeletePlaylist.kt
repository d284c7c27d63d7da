/*
 * Deletes a playlist row by id, clears recent channels saved under its URL, then signals a data
 * change.
 */
package com.norratec.xtreamtv.data

import android.content.Context

import com.norratec.xtreamtv.data.local.AppDatabase
import com.norratec.xtreamtv.services.SharedPreference

import kotlinx.coroutines.CoroutineScope

internal class PlaylistRepositoryDeletePlaylist(
  private val context: Context,
  private val metadata: PlaylistMetadata,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    AppDatabase.getDatabase(context).dao().deletePlaylist(metadata.id)
    // The recent-channel entries are matched by playlist URL, not by id.
    SharedPreference.removeRecentChannelsByPlaylistUrl(metadata.url)
    PlaylistRepository.notifyDataChanged()
  }
}
