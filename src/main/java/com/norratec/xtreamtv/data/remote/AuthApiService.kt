/*
 * Declares the Retrofit endpoints for the token lifecycle: login posts credentials and gets a
 * token pair, and refresh sends the refresh token as a query parameter. Profile and logout take
 * the raw Authorization header, so callers must add the "Bearer " prefix themselves.
 */
package com.norratec.xtreamtv.data.remote

import com.norratec.xtreamtv.data.models.AuthResponse
import com.norratec.xtreamtv.data.models.LoginRequest
import com.norratec.xtreamtv.data.models.LogoutResponse
import com.norratec.xtreamtv.data.models.UserProfileResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApiService {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>
    @GET("auth/refresh")
    suspend fun refresh(@Query("refresh_token") refreshToken: String): Response<AuthResponse>
    @GET("auth/me")
    suspend fun getProfile(@Header("Authorization") token: String): Response<UserProfileResponse>
    @POST("auth/logout")
    suspend fun logout(@Query("device") deviceName: String, @Header("Authorization") token: String): Response<LogoutResponse>

}
