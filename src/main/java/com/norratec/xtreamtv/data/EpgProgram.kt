/*
 * Holds one program's text, start and end times, and optional category and logo.
 */
package com.norratec.xtreamtv.data

data class EpgProgram(
    val title: String,
    val description: String,
    val startTime: Long,
    val endTime: Long,
    val category: String?,
    val logoUrl: String?
)
