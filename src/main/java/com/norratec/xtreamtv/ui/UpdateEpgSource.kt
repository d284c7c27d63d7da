/*
 * Runs an EPG update for one source and toasts either the source URL on success or a bare "Failed"
 * message.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import com.norratec.xtreamtv.data.EpgSourceMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

suspend fun updateEpgSource(context: Context, ep: EpgSourceMetadata)
{
    // Only isSuccess is checked.
    val result = PlaylistRepository.updateEpg(context, ep)
    Toast.makeText(context,
        if (result.isSuccess) "Updated Epg: ${ep.url}" else "Failed",
        Toast.LENGTH_SHORT).show()
}
