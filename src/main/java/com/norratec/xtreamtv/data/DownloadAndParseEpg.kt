package com.norratec.xtreamtv.data

import android.content.Context
import com.norratec.xtreamtv.data.local.AppDatabase
import com.norratec.xtreamtv.data.local.EpgEntity

/**
 * Any exception from download, parsing or the database comes back as Result.failure instead of
 * being thrown; success always carries true.
 */
suspend fun downloadAndParseEpg(epgUrl: String, context: Context): Result<Boolean> {
    return try {
        val stream = PlaylistRepository.downloadStream(epgUrl)
        val (rawChannels, rawPrograms) = PlaylistRepository.parseEpgXmlFull(stream, 0L)

        val dao = AppDatabase.getDatabase(context).dao()

        val existing = dao.getEpgByUrl(epgUrl)
        val epgId = if (existing == null) {
            // Insert a new source; the returned row id is used
            val newEpg = EpgEntity(
                name = PlaylistRepository.urlToName(epgUrl) ?: epgUrl,
                sourceUrl = epgUrl,
                lastUpdated = System.currentTimeMillis()
            )
            dao.insertEpgSource(newEpg)
        } else {
            // Update timestamp and return existing id
            val updated = existing.copy(lastUpdated = System.currentTimeMillis())
            dao.updateEpgSource(updated)
            existing.id
        }

        // ── Tag all XMLTV rows with the target epgId ────────────────
        val tagged   = rawChannels.map { it.copy(epgId = epgId) }
        // Parsed rows are copied with epgId replaced, so the delete-by-epg calls below cover
        // exactly this source.
        val programs = rawPrograms.map { it.copy(epgId = epgId) }

        // ── Clear old data and insert fresh ────────────────────────
        dao.deleteEpgChannelsByEpg(epgId)
        dao.deleteProgramsByEpg(epgId)
        dao.insertEpgChannels(tagged)
        // Programs are inserted in batches of 500; 1,200 programs become calls of 500, 500 and
        // 200.
        programs.chunked(500).forEach { dao.insertPrograms(it) }

        // ── Notify that the data changed ───────────────────────────
        PlaylistRepository.notifyDataChanged()

        Result.success(true)
     } catch (e: Exception) {
        Result.failure(e)
    }
}
