/*
 * Gson-mapped subscription with nullable plan, expiry and the is_active flag.
 */
package com.norratec.xtreamtv.data.models

import com.google.gson.annotations.SerializedName

data class Subscription(
    val plan: String?,
    val expiry: Long?,
    @SerializedName("is_active") val isActive: Boolean?
)
