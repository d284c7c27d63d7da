/*
 * Fetches a group's channels in aligned blocks of 15 and writes them into the matching slots of an
 * already sized list, covering at least the requested offset and limit.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.PlaylistRepository

suspend fun loadMoreChannels(
    context: Context,
    playlistUrl: String,
    groupName: String,
    offset: Int,
    limit: Int,
    channels: SnapshotStateList<EpgChannel?>,
    targetIsVod: Boolean
) {
    val windowSize = 15
    val windowStart = (offset / windowSize) * windowSize
    // The offset snaps down to a multiple of 15, and the skipped rows are added to the limit. For
    // example, offset 20 and limit 12 give a start of 15 and 17 rows needed, rounded up to a fetch
    // of 30.
    val requiredLimit = limit + (offset - windowStart)
    // Round the requested range up to whole windows
    val windowLimit = if (requiredLimit % windowSize != 0) ((requiredLimit / windowSize) + 1) * windowSize else requiredLimit
    val fetched = PlaylistRepository.getChannelsWindow(context, playlistUrl, groupName, windowStart, windowLimit, targetIsVod)
    fetched.forEachIndexed { i, channel ->
        val index = windowStart + i
        // Rows past the list's end are dropped, because the list is never grown.
        if (index in channels.indices) {
            channels[index] = channel
        }
    }
}
