/*
 * Value type pairing a channel id and display name with its programs.
 */
package com.norratec.xtreamtv.ui

data class HomeChannel(
    val id: String,
    val displayName: String,
    val programs: List<HomeProgram>
)
