package com.norratec.xtreamtv.data.local

import androidx.room.Entity

/**
 * The composite key keeps one row per group name per playlist.
 */
@Entity(
    tableName = "hidden_groups",
    primaryKeys = ["playlistId", "groupName"]
)
data class HiddenGroupEntity(
    val playlistId: Long,
    val groupName: String
)
