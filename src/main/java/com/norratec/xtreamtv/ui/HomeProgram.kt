/*
 * Immutable data for one Home tile. type takes one of the companion constants, and the time,
 * description and extra fields are optional with empty defaults.
 */
package com.norratec.xtreamtv.ui

/** Basic program/app tile model for the Home screen. */
data class HomeProgram(
    val id: String,
    val title: String,
    val posterArtUri: String?,
    val intentUri: String?,
    val type: Int,
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val description: String? = null,
    val extraData: Any? = null,
) {
    companion object {
        const val TYPE_APP = 0
        const val TYPE_RECENT = 1
        const val TYPE_PREVIEW = 2
    }
}
