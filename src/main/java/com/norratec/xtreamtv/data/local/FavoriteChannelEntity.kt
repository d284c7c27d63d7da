/*
 * Stores a favorited live or VOD entry as a Room row under a playlist, carrying its own copy of
 * stream, grouping, DRM and catchup attributes.
 */
package com.norratec.xtreamtv.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a playlist cascades to its favorites, as MIGRATION_8_9 creates the table. The
 * generated id permits duplicate streams.
 */
@Entity(
    tableName = "favorite_channels",
    foreignKeys = [ForeignKey(entity = PlaylistEntity::class, parentColumns = ["id"], childColumns = ["playlistId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("playlistId")]
)
/**
 * groupOrder, catchupDays and every DRM and catchup field have defaults of 0 or null, so callers
 * may omit them, while nullable streamId, logoUrl and tvgId must still be passed; id 0 makes Room
 * assign the key.
 */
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
