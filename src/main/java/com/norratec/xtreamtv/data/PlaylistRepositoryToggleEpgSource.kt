/*
 * Enables or disables a stored EPG source by id, then calls notifyDataChanged.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun PlaylistRepository.toggleEpgSource(context: Context, epgSrcId: Long, isEnable: Boolean) {
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown id ends the call silently, with no write and no notification.
    dao.getEpgById(epgSrcId)?.let { entity ->
        dao.setEpgSourceStatus(entity.id, isEnable)
        notifyDataChanged()
    }
}
