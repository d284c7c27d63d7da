/*
 * Deletes every channel row of one playlist by its id, for use as a withContext block, then bumps
 * PlaylistRepository.dataVersion. The id is not checked against the database first.
 */
package com.norratec.xtreamtv.data

import android.content.Context

import com.norratec.xtreamtv.data.local.AppDatabase

import kotlinx.coroutines.CoroutineScope

internal class PlaylistRepositoryClearPlaylistData(
  private val context: Context,
  private val metadata: PlaylistMetadata,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val dao = AppDatabase.getDatabase(context).dao()
    // Only channels are removed. The playlist row stays, and listeners are notified even if
    // nothing matched.
    dao.deleteChannelsByPlaylist(metadata.id)
    PlaylistRepository.notifyDataChanged()
  }
}
