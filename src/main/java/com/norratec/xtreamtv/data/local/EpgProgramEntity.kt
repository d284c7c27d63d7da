package com.norratec.xtreamtv.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting an EPG source row cascades to its programs. The indexes serve lookups by source,
 * channel id and start time.
 */
@Entity(
    tableName = "epg_programs",
    foreignKeys = [ForeignKey(
        entity      = EpgSourceEntity::class,
        parentColumns = ["id"],
        childColumns  = ["epgId"],
        onDelete    = ForeignKey.CASCADE
    )],
    indices = [Index("epgId"), Index("channelTvgId"), Index("startTime")]
)
data class EpgProgramEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val epgId         : Long,
    val channelTvgId  : String,
    val title         : String,
    val description   : String,
    val startTime     : Long,
    val endTime       : Long,
    val category      : String,
    val logoUrl       : String?
)
