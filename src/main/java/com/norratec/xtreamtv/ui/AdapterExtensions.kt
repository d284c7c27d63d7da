package com.norratec.xtreamtv.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.norratec.xtreamtv.models.AppItemData

// just an extension function for easier scale functionality
fun View.scaleView(
    scaleFloat: Float,
    scaleDuration: Long
) {
    // withLayer draws the view on a hardware layer only while the animation runs.
    animate().scaleX(scaleFloat).scaleY(scaleFloat).setDuration(scaleDuration)
        .setInterpolator(DecelerateInterpolator(1.5f)).withLayer().start()
}

fun AppItemData.createDrawable(context: Context): Drawable {
    val packageManager = context.packageManager
    // The leanback launch URI is preferred, with the default one as fallback.
    val intent = Intent.parseUri(launchIntentUriLeanback ?: launchIntentUriDefault, 0)
    return try {
        // Try getting the banner first (recommended for TV)
        packageManager.getActivityBanner(intent) ?: packageManager.getActivityIcon(intent)
    } catch (_: PackageManager.NameNotFoundException) {
        // Fallback to a default icon if the banner or icon is not found
        packageManager.defaultActivityIcon
    }
}
