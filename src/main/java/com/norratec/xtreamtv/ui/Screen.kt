package com.norratec.xtreamtv.ui

/**
 * Application screen states
 */
enum class Screen {
    APP_LIST,
    CHANNEL_LIST
}
