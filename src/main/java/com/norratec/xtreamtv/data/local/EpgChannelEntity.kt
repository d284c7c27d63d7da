package com.norratec.xtreamtv.data.local

/**
 * logoUrl has no default and must be passed, even as null.
 */
data class EpgChannelEntity(
    val id: Long = 0,
    val epgId: Long,
    val channelId: String,
    val displayName: String,
    val logoUrl: String?
)
