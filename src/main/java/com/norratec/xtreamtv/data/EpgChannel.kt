/*
 * Holds one channel's naming, grouping, stream address and program list.
 */
package com.norratec.xtreamtv.data

/**
 * Optional trailing fields default to null, isVod to false, so constructors may omit them.
 */
data class EpgChannel(
    val id: Long,
    val tvgId: String?,
    val number: String,
    val name: String,
    val groupName: String,
    val groupOrder: Int,
    val logoUrl: String?,
    val streamUrl: String,
    val programs: List<EpgProgram>,
    val streamId: String? = null,
    val licenseType: String? = null,
    val licenseKey: String? = null,
    val userAgent: String? = null,
    val cookie: String? = null,
    val manifestType: String? = null,
    val isVod: Boolean = false
)
