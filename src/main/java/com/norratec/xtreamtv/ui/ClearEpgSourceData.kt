/*
 * Clears the stored EPG data for one source through the repository, then confirms with a short
 * toast once that suspend call returns.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import com.norratec.xtreamtv.data.EpgSourceMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

suspend fun clearEpgSourceData(context: Context, ep: EpgSourceMetadata)
{
    PlaylistRepository.clearEpgData(context, ep)
    Toast.makeText(context, "Cleared Epg Data", Toast.LENGTH_SHORT).show()
}
