/*
 * Holds a playlist's address, channel count, nullable user agent, enabled flag, update timing,
 * isVod flag and numeric type.
 */
package com.norratec.xtreamtv.data

data class PlaylistMetadata(
    val id: Long,
    val name: String,
    val url: String,
    val channelCount: Int,
    val userAgent: String?,
    val isEnabled: Boolean,
    val updateInterval: Int,
    val lastUpdated: Long,
    val isVod: Boolean,
    val type: Int
)
