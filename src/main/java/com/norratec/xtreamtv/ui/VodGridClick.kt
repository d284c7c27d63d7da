/*
 * A no-argument click callback for one VOD grid cell that holds the channel it reports.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.EpgChannel

internal class VodGridClick(
    private val onItemClick: (EpgChannel) -> Unit,
    private val channel: EpgChannel
) : () -> Unit {
    /**
     * Binds one channel so the click callback takes no arguments.
     */
    override fun invoke() = onItemClick(channel)
}
