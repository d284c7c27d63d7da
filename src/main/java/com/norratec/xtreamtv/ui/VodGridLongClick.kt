/*
 * A no-argument long-click callback for one VOD grid cell that holds the channel it reports.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.EpgChannel

internal class VodGridLongClick(
    private val onItemLongClick: (EpgChannel) -> Unit,
    private val channel: EpgChannel
) : () -> Unit {
    /**
     * Binds one channel so the long-click callback takes no arguments.
     */
    override fun invoke() = onItemLongClick(channel)
}
