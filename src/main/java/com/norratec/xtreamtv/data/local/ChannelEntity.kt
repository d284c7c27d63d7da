/*
 * Room entity holding one row per channel of a playlist: stream URL, group and number, guide ids,
 * per-stream license, user agent and cookie, catch-up settings and visibility flags.
 */
package com.norratec.xtreamtv.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign the key on insert; channelName lives in column name, which raw
 * queries must use.
 */
@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    @ColumnInfo(name = "name") val channelName: String,
    val streamUrl: String,
    val groupName: String,
    val groupOrder: Int = 0,
    val number: Int,
    val logoUrl: String?,
    val tvgId: String?,
    val tvgName: String?,
    val isFavorite: Boolean = false,
    val isHidden: Boolean = false,
    val isVod: Boolean = false,
    val streamId: String? = null,
    val licenseType: String? = null,
    val licenseKey: String? = null,
    val userAgent: String? = null,
    val cookie: String? = null,
    val manifestType: String? = null,
    val catchupType: String? = null,
    val catchupDays: Int = 0,
    val catchupSource: String? = null,
    val isEnabled: Boolean = true
)
