/*
 * Selects which advanced panel is open; NONE means none shown.
 */
package com.norratec.xtreamtv.ui

enum class AdvancedPanelType{
    NONE, ASPECT_RATIO, AUDIO_TRACKS, VIDEO_TRACKS, SUBTITLES
}
