package com.norratec.xtreamtv.data.local

/**
 * Only name and sourceUrl are required; others default to enabled, lastUpdated 0.
 */
data class EpgEntity(
    val id: Long = 0,
    val name: String,
    val sourceUrl: String,
    val lastUpdated: Long = 0,
    val updateInterval: Int = 24,
    val isEnabled: Boolean = true
)
