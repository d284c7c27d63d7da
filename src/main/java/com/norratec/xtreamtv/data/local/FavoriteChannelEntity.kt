package com.norratec.xtreamtv.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No foreign key ties these rows to a playlist, so deleting one leaves its favorites. The
 * generated id permits duplicate streams.
 */
@Entity(tableName = "favorites")
data class FavoriteChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val streamId: String?,
    val streamUrl: String,
    val channelName: String,
    val groupName: String,
    val groupOrder: Int = 0,
    val number: Int,
    val logoUrl: String?,
    val tvgId: String?,
    val isVod: Boolean,
    // ── DRM fields ──
    val licenseType: String? = null,
    val licenseKey: String? = null,
    val userAgent: String? = null,
    val cookie: String? = null,
    val manifestType: String? = null,
    // ── Catchup fields ──
    val catchupType: String? = null,
    val catchupDays: Int = 0,
    val catchupSource: String? = null
)
