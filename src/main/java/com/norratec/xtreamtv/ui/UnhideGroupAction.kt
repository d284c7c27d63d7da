/*
 * Callable holder for an unhide-group click: invoke launches unhideGroupAndRefresh in the given
 * scope and returns immediately without waiting.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UnhideGroupAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val pl: PlaylistMetadata,
    private val group: String,
    private val hiddenGroups: MutableState<List<String>>
) : () -> Unit {

    override fun invoke() {
        // Cancelling scope also cancels an unhide that has not finished.
        scope.launch {
            unhideGroupAndRefresh(context, pl, group, hiddenGroups)
        }
    }
}
