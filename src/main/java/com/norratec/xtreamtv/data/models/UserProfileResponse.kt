/*
 * User profile parsed via Gson, with a premium check.
 */
package com.norratec.xtreamtv.data.models

import com.google.gson.annotations.SerializedName

data class UserProfileResponse(
    @SerializedName("user_id") val userId: String,
    val email: String,
    val subscription: Subscription?
) {
    fun isPremium(): Boolean {
        return subscription?.let { sub ->
            val plan = sub.plan
            // Needs isActive true and a non-blank plan other than free in any case, so plan FREE
            // gives false.
            plan != null && sub.isActive == true && plan.isNotBlank() && !plan.equals("free", ignoreCase = true)
        } ?: false
    }
}
