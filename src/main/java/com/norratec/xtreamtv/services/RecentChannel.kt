package com.norratec.xtreamtv.services

data class RecentChannel(val playlistUrl: String, val channelKey: String)
