/*
 * Flips an EPG source's enabled state with the repository call that matches ep.isEnabled, toasts
 * the new state, then calls popSettingsScreen.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgSourceMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

suspend fun toggleEpgSource(context: Context, ep: EpgSourceMetadata, onClose: () -> Unit, backStack: MutableState<List<SettingsScreen>>)
{
    // The branch reads the flag on the ep passed in. For example, isEnabled true leads to
    // disableEpgSource(ep.id) and the "Epg Source Disabled" toast.
    if(ep.isEnabled)
    {
        PlaylistRepository.disableEpgSource(context, ep.id)
        Toast.makeText(context, "Epg Source Disabled", Toast.LENGTH_SHORT).show()
    }
    else
    {
        PlaylistRepository.enableEpgSource(context, ep.id)
        Toast.makeText(context, "Epg Source Enabled", Toast.LENGTH_SHORT).show()
    }
    popSettingsScreen(onClose, backStack)
}
