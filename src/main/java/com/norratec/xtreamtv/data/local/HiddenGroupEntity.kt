/*
 * Marks a group name as hidden for one playlist; the composite key allows one row per pair, and
 * playlist deletion cascades here.
 */
package com.norratec.xtreamtv.data.local

import androidx.room.Entity
import androidx.room.ForeignKey

@Entity(
    tableName = "hidden_groups",
    primaryKeys = ["playlistId", "groupName"],
    foreignKeys = [ForeignKey(entity = PlaylistEntity::class, parentColumns = ["id"], childColumns = ["playlistId"], onDelete = ForeignKey.CASCADE)]
)
data class HiddenGroupEntity(
    val playlistId: Long,
    val groupName: String
)
