/*
 * Holds an EPG source's address, enabled flag, update interval and last-update value.
 */
package com.norratec.xtreamtv.data

data class EpgSourceMetadata(
    val id: Long,
    val name: String,
    val url: String,
    val isEnabled: Boolean,
    val updateInterval: Int,
    val lastUpdated: Long
)
