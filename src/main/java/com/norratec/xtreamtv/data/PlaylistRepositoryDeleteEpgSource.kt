/*
 * Deletes an EPG source found by the metadata id, removing its programs and channels before the
 * source row, then signals listeners through PlaylistRepository.
 */
package com.norratec.xtreamtv.data

import android.content.Context

import com.norratec.xtreamtv.data.local.AppDatabase
import com.norratec.xtreamtv.data.local.EpgEntity

import kotlinx.coroutines.CoroutineScope

internal class PlaylistRepositoryDeleteEpgSource(
  private val context: Context,
  private val metadata: EpgSourceMetadata,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val dao = AppDatabase.getDatabase(context).dao()
    val epgEntity: EpgEntity? = dao.getEpgById(metadata.id)
    // With no matching row nothing is deleted, yet the change notification still fires.
    if (epgEntity != null) {
      dao.deleteProgramsByEpg(epgEntity.id)
      dao.deleteEpgChannelsByEpg(epgEntity.id)
      dao.deleteEpgSource(epgEntity.id)
    }
    PlaylistRepository.notifyDataChanged()
  }
}
