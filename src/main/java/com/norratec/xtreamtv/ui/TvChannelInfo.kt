/*
 * Value type holding a channel's id, display name and visibility flag.
 */
package com.norratec.xtreamtv.ui

data class TvChannelInfo(
    val id: Long,
    val displayName: String,
    val isVisible: Boolean
)
