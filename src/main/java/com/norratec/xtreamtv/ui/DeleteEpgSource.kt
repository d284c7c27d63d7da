/*
 * Removes an EPG source through the repository, shows a toast, then calls popSettingsScreen with
 * the caller's onClose and back stack.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgSourceMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

suspend fun deleteEpgSource(context: Context, ep: EpgSourceMetadata, onClose: () -> Unit, backStack: MutableState<List<SettingsScreen>>)
{
    PlaylistRepository.deleteEpgSource(context, ep)
    Toast.makeText(context, "Removed", Toast.LENGTH_SHORT).show()
    // Navigation runs only after the delete has returned.
    popSettingsScreen(onClose, backStack)
}
