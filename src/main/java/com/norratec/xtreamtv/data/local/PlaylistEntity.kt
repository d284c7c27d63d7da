/*
 * Room entity for one row of the playlists table, with source, refresh settings and optional
 * device and login fields.
 */
package com.norratec.xtreamtv.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign the key on insert; sourceUrl maps to column url.
 */
@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "url") val sourceUrl: String,
    val userAgent: String?,
    val lastUpdated: Long = 0L,
    val updateInterval: Int = 12,
    val isEnabled: Boolean = true,
    val isVod: Boolean = false,
    val type: Int = 0,
    val macAddress: String? = null,
    val username: String? = null,
    val password: String? = null,
    val deviceId: String? = null,
    val deviceId2: String? = null,
    val serialNumber: String? = null
)
