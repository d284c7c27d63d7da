/*
 * Builds a one-hour placeholder program from a focused search-result channel and hands it, with
 * the channel, to the callback.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.EpgProgram

/**
 * Action executed when a search result gains focus.
 */
internal class SearchResultFocusAction(
    private val channel: EpgChannel,
    private val onResultFocused: (EpgProgram, EpgChannel) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Placeholder program spanning one hour from now
        val searchResultProgram = EpgProgram(
            title = channel.name,
            description = "${channel.groupName} • Search Result",
            startTime = System.currentTimeMillis(),
            endTime = System.currentTimeMillis() + 3600000,
            category = if (channel.isVod) "VOD" else "Live TV",
            logoUrl = channel.logoUrl
        )
        onResultFocused(searchResultProgram, channel)
    }
}
