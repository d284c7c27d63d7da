package com.norratec.xtreamtv.data.models

import com.google.gson.annotations.SerializedName

/**
 * Tokens from login and refresh.
 */
data class AuthResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String
)
