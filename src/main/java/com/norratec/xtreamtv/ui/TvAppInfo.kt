/*
 * Value type pairing an app's package and label with a channel count.
 */
package com.norratec.xtreamtv.ui

data class TvAppInfo(
    val packageName: String,
    val label: String,
    val channelCount: Int
)
