package com.norratec.xtreamtv.services

import android.content.Context
import android.content.Intent
import com.norratec.xtreamtv.models.AppItemData

/**
 * Lists the launchable apps, one per package: the TV (leanback) launcher entry and the normal
 * launcher entry, each kept as an Intent.toUri(0) string.
 */
class AppResolver {

    fun getApplications(context: Context): List<AppItemData> {
        val leanback = launchIntents(context, Intent.CATEGORY_LEANBACK_LAUNCHER)
        val default = launchIntents(context, Intent.CATEGORY_LAUNCHER)
        return (leanback.keys + default.keys).map { pkg ->
            val tv = leanback[pkg]
            // A TV-only app launches through its leanback entry either way.
            val normal = default[pkg] ?: tv!!
            AppItemData(
                id = pkg,
                displayName = (tv ?: normal).first,
                launchIntentUriLeanback = tv?.second,
                launchIntentUriDefault = normal.second
            )
        }
    }

    /** Package name to (label, launch intent URI) for the activities under MAIN + category. */
    private fun launchIntents(context: Context, category: String): Map<String, Pair<String, String>> {
        val pm = context.packageManager
        val query = Intent(Intent.ACTION_MAIN).addCategory(category)
        // One entry per package: the first activity the package manager lists for it.
        return pm.queryIntentActivities(query, 0).distinctBy { it.activityInfo.packageName }.associate { info ->
            val activity = info.activityInfo
            val launch = Intent(Intent.ACTION_MAIN).addCategory(category)
                .setClassName(activity.packageName, activity.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.packageName to Pair(info.loadLabel(pm).toString(), launch.toUri(0))
        }
    }
}
