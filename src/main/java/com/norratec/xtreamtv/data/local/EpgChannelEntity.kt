/*
 * Room entity linking a guide channel id to its display name and logo within one EPG source.
 */
package com.norratec.xtreamtv.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Queries must use the column names epgSourceId and tvgId, not the property names.
 */
@Entity(tableName = "epg_channels")
data class EpgChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "epgSourceId") val epgId: Long,
    @ColumnInfo(name = "tvgId") val channelId: String,
    val displayName: String,
    val logoUrl: String?
)
