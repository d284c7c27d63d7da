package com.norratec.xtreamtv.data

    // Data class to hold the result of playlist insertion
    data class PlaylistResult(
        val playlistId: Long,
        val count: Int,
        val playlistName: String,
        val embeddedEpgUrl: String?
    )
