/*
 * Holds a logout reply: a detail message and a success flag.
 */
package com.norratec.xtreamtv.data.models

data class LogoutResponse(
    val detail: String,
    val success: Boolean
)
