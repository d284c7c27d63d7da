package com.norratec.xtreamtv.services

import android.app.PendingIntent

// ── Data Model ──────────────────────────────────────────────────────────────
data class TvNotification(
    val key: String,
    val packageName: String,
    val title: String,
    val text: String,
    val intent: PendingIntent?
)
