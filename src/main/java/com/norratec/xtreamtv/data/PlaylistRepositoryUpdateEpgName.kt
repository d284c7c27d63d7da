/*
 * Renames an EPG source by id and always sends a change notification afterwards.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun updateEpgName(context: Context, epgId: Long, newName: String) {
    val dao = AppDatabase.getDatabase(context).dao()
    // The row is not looked up first, so an unknown id still triggers the notification.
    dao.updateEpgName(epgId, newName)

    PlaylistRepository.notifyDataChanged()
}
