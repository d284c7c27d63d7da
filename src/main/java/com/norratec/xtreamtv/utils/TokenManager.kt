/*
 * Stores, reads and clears the access and refresh tokens as a pair in a private preferences file.
 */
package com.norratec.xtreamtv.utils

import android.content.Context
import androidx.core.content.edit

/**
 * The sign-in tokens, kept in the app's shared preferences; a missing token reads as null.
 */
class TokenManager(context: Context) {
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun saveTokens(accessToken: String, refreshToken: String) {
        // Both values are written in one edit, so they are applied together.
        prefs.edit { putString(KEY_ACCESS, accessToken); putString(KEY_REFRESH, refreshToken) }
    }

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    fun clearTokens() {
        // Removes only the two token keys, so other entries in app_prefs stay.
        prefs.edit { remove(KEY_ACCESS); remove(KEY_REFRESH) }
    }

    private companion object {
        const val KEY_ACCESS = "auth_access_token"
        const val KEY_REFRESH = "auth_refresh_token"
    }
}
