/*
 * Renders one row of the search results list. It takes the channel and URL pair at the given index
 * and compares the channel with the playing channel. It then passes SearchResultItem a remembered
 * focus action and a click that goes fullscreen for the playing row and previews any other row.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.EpgProgram

/**
 * Content lambda for SearchResultItem in the search results list.
 */
internal class SearchItemContent(
    private val items: List<Pair<EpgChannel, String>>,
    private val playingChannel: EpgChannel?,
    private val onResultFocused: (EpgProgram, EpgChannel) -> Unit,
    private val onFullscreenClick: (EpgChannel, String) -> Unit,
    private val onPreviewClick: (EpgChannel, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val (channel, url) = items[i]
        // Rows match the playing channel by streamUrl alone, not by object identity.
        val isPlaying = playingChannel?.streamUrl == channel.streamUrl
        SearchResultItem(
            channel = channel,
            isPlaying = isPlaying,
            onFocused = remember(channel, onResultFocused) { SearchResultFocusAction(channel, onResultFocused) },
            onClick = {
                if (isPlaying) onFullscreenClick(channel, url)
                else onPreviewClick(channel, url)
            }
        )
    }
}
