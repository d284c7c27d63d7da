/*
 * Carries an email, a password and a device string for logging in.
 */
package com.norratec.xtreamtv.data.models

data class LoginRequest(
    val email: String,
    val password: String,
    val device: String
)
