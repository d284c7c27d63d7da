/*
 * Removes all programs and EPG channel rows loaded from one source, for use as a withContext
 * block. The source is looked up by id first, and the source row itself is kept.
 */
package com.norratec.xtreamtv.data

import android.content.Context

import com.norratec.xtreamtv.data.local.AppDatabase
import com.norratec.xtreamtv.data.local.EpgEntity

import kotlinx.coroutines.CoroutineScope

internal class PlaylistRepositoryClearEpgData(
  private val context: Context,
  private val metadata: EpgSourceMetadata,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown id returns without deleting or notifying.
    val epgEntity: EpgEntity = dao.getEpgById(metadata.id) ?: return
    // Programs and channels loaded from this source go. The source row itself stays.
    dao.deleteProgramsByEpg(epgEntity.id)
    // Both deletes finish before the notice, so a reload never sees half-cleared data.
    dao.deleteEpgChannelsByEpg(epgEntity.id)
    PlaylistRepository.notifyDataChanged()
  }
}
