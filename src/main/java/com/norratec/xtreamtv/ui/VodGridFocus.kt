/*
 * A no-argument focus callback for one VOD grid cell that holds the channel it reports.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.EpgChannel

internal class VodGridFocus(
    private val onItemFocused: (EpgChannel) -> Unit,
    private val channel: EpgChannel
) : () -> Unit {
    /**
     * Binds one channel so the focus callback takes no arguments.
     */
    override fun invoke() = onItemFocused(channel)
}
