/*
 * Wraps the auth endpoints and keeps session tokens in TokenManager, so every method after login
 * works from the tokens that login or refresh saved. checkPStatus reads the stored access token
 * and, on a 401, refreshes once and retries the profile call. If that refresh fails, it logs out.
 * Logout clears local tokens even when the server call fails. The public suspend methods run on
 * Dispatchers.IO.
 */
package com.norratec.xtreamtv.data.repository

import android.content.Context
import android.os.Build
import android.util.Log
import com.norratec.xtreamtv.data.models.LoginRequest
import com.norratec.xtreamtv.data.remote.AuthApiService
import com.norratec.xtreamtv.utils.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthRepository(private val context: Context) {
    private val tokenManager = TokenManager(context)

    // Make sure this URL ends with '/'
    // The JVM property xtreamtv.authBaseUrl, read at first use, points it at another server.
    private val api: AuthApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("xtreamtv.authBaseUrl") ?: "https://auth.example/api/v1/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApiService::class.java)
    }

    /**
     * Sent with both login and logout so the server can tie the session to this device, e.g.
     * manufacturer and model joined by one space.
     */
    private val deviceName = Build.MANUFACTURER + " " + Build.MODEL

    suspend fun login(email: String, pass: String): Result<Boolean> = withContext(
        Dispatchers.IO) {
        try {

            // 1. Create the Request Object
            val request = LoginRequest(email, pass, deviceName)

            // 2. Call the API (Pass the OBJECT, not the fields)
            val response = api.login(request)

            // A 2xx reply with an empty body also lands in the failure branch, giving for example
            // "Login Failed: 200".
            if (response.isSuccessful && response.body() != null) {
                val tokens = response.body()!!
                tokenManager.saveTokens(tokens.accessToken, tokens.refreshToken)
                Result.success(true)
            } else {
                // Return the HTTP status code in the error
                val errorMsg = "Login Failed: ${response.code()}"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            val token = tokenManager.getAccessToken()
            // With no stored token, the server call is skipped, but local clearing still happens.
            if (token != null) {
                try {
                    api.logout(deviceName,"Bearer $token")
                } catch (e: Exception) {
                    Log.e("AuthRepo", "Server logout failed", e)
                }
            }
            // Runs after the server attempt whatever its outcome, so the user is logged out
            // locally even when offline.
            tokenManager.clearTokens()
        }
    }

    suspend fun checkPStatus(): Boolean {
        return withContext(Dispatchers.IO) {
            // With no stored token, this returns not premium without any network call.
            val rawToken = tokenManager.getAccessToken() ?: return@withContext false
            val token = "Bearer $rawToken"
            val response = api.getProfile(token)
            // CASE 1: Online & Token Valid
            if (response.isSuccessful && response.body() != null) {
                val profile = response.body()!!
                return@withContext profile.isPremium()
            }
            // Only 401 triggers a refresh; other errors such as 500 return false and keep the
            // stored tokens.
            if (response.code() != 401) {
                return@withContext false
            }
            Log.d("AuthRepo", "Token expired, attempting refresh...")

            val refreshSuccess = performRefresh()
            if (!refreshSuccess) {
                // This nested logout() sends the expired token to the server, then clears both
                // tokens.
                logout()
                return@withContext false
            }

            // Re-read because performRefresh has just saved a new access token.
            val newTokenRaw = tokenManager.getAccessToken() ?: return@withContext false
            val newToken = "Bearer $newTokenRaw"
            val retryResponse = api.getProfile(newToken)

            if (retryResponse.isSuccessful && retryResponse.body() != null) {
                val profile = retryResponse.body()!!
                return@withContext profile.isPremium()
            }
            return@withContext false
        }
    }
    /**
     * Returns false when no refresh token is stored, the reply is not a 2xx with a body, or the
     * call throws. On success it replaces both stored tokens.
     */
    private suspend fun performRefresh(): Boolean {
        val refreshRaw = tokenManager.getRefreshToken() ?: return false
        try {
            val refreshRequest = api.refresh(refreshRaw)
            if (refreshRequest.isSuccessful && refreshRequest.body() != null) {
                val body = refreshRequest.body()!!
                tokenManager.saveTokens(body.accessToken, body.refreshToken)
                Log.d("AuthRepo", "Token Refreshed Successfully")
                return true
            }
        } catch (e: Exception) {
            Log.e("AuthRepo", "Refresh Network Error", e)
        }
        return false
    }

    /**
     * Checks only that a token is stored, so an expired token still counts as logged in.
     */
    fun isLoggedIn(): Boolean {
        return tokenManager.getAccessToken() != null
    }
}
