/*
 * Room entity describing an EPG source: its URL, last update time, refresh interval and enabled
 * flag.
 */
package com.norratec.xtreamtv.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * sourceUrl is stored in column url; a new row starts with lastUpdated 0 and updateInterval 24.
 */
@Entity(tableName = "epg_sources")
data class EpgEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "url") val sourceUrl: String,
    val lastUpdated: Long = 0,
    val updateInterval: Int = 24,
    val isEnabled: Boolean = true
)
