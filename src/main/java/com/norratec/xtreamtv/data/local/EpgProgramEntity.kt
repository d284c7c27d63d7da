/*
 * Defines the Room row for one guide program of an EPG source, linked to a channel by tvgId
 * string; deleting the source row cascades to its programs.
 */
package com.norratec.xtreamtv.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "programs",
    foreignKeys = [ForeignKey(
        entity      = EpgEntity::class,
        parentColumns = ["id"],
        childColumns  = ["epgSourceId"],
        onDelete    = ForeignKey.CASCADE
    )],
    indices = [Index("epgSourceId"), Index("channelTvgId"), Index("startTime")]
)
/**
 * Property epgId is stored as column epgSourceId, which the foreign key and index reference; id 0
 * lets Room generate the key.
 */
data class EpgProgramEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "epgSourceId") val epgId: Long,
    val channelTvgId  : String,
    val title         : String,
    val description   : String,
    val startTime     : Long,
    val endTime       : Long,
    val category      : String,
    val logoUrl       : String?
)
