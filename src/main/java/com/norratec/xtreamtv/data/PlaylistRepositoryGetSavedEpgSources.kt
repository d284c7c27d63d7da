/*
 * Loads every stored EPG source, with no filtering, and maps each entity to EpgSourceMetadata,
 * exposing sourceUrl as url.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase

suspend fun getSavedEpgSources(context: Context): List<EpgSourceMetadata> = AppDatabase.getDatabase(context).dao().getAllEpgSources().map { e -> EpgSourceMetadata(id = e.id, name = e.name, url = e.sourceUrl, isEnabled = e.isEnabled, updateInterval = e.updateInterval, lastUpdated = e.lastUpdated) }
