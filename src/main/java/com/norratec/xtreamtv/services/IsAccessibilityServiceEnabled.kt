package com.norratec.xtreamtv.services

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/**
 * True when the user has turned the given service of this app on in the accessibility settings.
 */
fun Context.isAccessibilityServiceEnabled(service: Class<out AccessibilityService>): Boolean {
    val expected = ComponentName(this, service)
    val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        ?: return false
    // The setting is a ':'-separated list of flattened component names.
    return enabled.split(':').any { ComponentName.unflattenFromString(it) == expected }
}
