/*
 * Unhides one playlist channel, reloads the hidden-channel list into Compose state and toasts the
 * channel name.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.PlaylistMetadata
import com.norratec.xtreamtv.data.PlaylistRepository

/**
 * unhide-channel flow: call repo, refresh state and show toast
 */
suspend fun unhideChannelAndRefresh(
    context: Context,
    pl: PlaylistMetadata,
    ch: EpgChannel,
    hiddenChannels: MutableState<List<EpgChannel>>
) {
    PlaylistRepository.unhideChannel(context, pl.url, ch)
    // The list is re-read after the unhide so that it reflects the change; pl.isVod is passed
    // along with the URL.
    val channels = PlaylistRepository.getHiddenChannels(context, pl.url, pl.isVod)
    // Assigning value lets composables that read hiddenChannels recompose.
    hiddenChannels.value = channels
    Toast.makeText(context, "${ch.name} is not hidden anymore.", Toast.LENGTH_SHORT).show()
}
