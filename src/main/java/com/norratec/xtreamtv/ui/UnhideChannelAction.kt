/*
 * Callable holder for an unhide-channel click: invoke launches unhideChannelAndRefresh in the
 * given scope and returns at once, so the caller never suspends.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.PlaylistMetadata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UnhideChannelAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val pl: PlaylistMetadata,
    private val ch: EpgChannel,
    private val hiddenChannels: MutableState<List<EpgChannel>>
) : () -> Unit {

    override fun invoke() {
        // The work is tied to scope, so cancelling that scope also cancels an unhide that has not
        // finished.
        scope.launch {
            unhideChannelAndRefresh(context, pl, ch, hiddenChannels)
        }
    }
}
