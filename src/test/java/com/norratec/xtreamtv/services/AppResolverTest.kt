/*
 * Checks that AppResolver lists the launchable apps installed in Robolectric's package manager,
 * each with a display name and intent URIs for starting it. The install helper registers a
 * package, its application info and one MAIN activity whose intent filter carries the given
 * category. The test installs one leanback app and one plain launcher app, then compares each
 * listed entry with the component that install returned.
 */
package com.norratec.xtreamtv.services

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs an app with one MAIN activity of [category] in Robolectric's package manager. */
fun install(pkg: String, label: String, category: String): ComponentName {
    val packageManager = RuntimeEnvironment.getApplication().packageManager
    val component = ComponentName(pkg, "$pkg.Main")
    val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    shadowOf(packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
    shadowOf(packageManager).addOrUpdateActivity(ActivityInfo().apply {
        packageName = pkg; name = component.className; applicationInfo = app
    })
    // The single category on this filter is the only thing the test varies between the two apps.
    shadowOf(packageManager).addIntentFilterForActivity(component,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
    return component
}

@RunWith(RobolectricTestRunner::class)
class AppResolverTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun listsInstalledLaunchableAppsWithTheirLaunchIntents() {
        val tv = install("com.example.tvplayer", "TV Player", Intent.CATEGORY_LEANBACK_LAUNCHER)
        val phone = install("com.example.notes", "Notes", Intent.CATEGORY_LAUNCHER)

        // associateBy keys the list by id, which equals the package name here, so getValue throws
        // if an app was not listed.
        val apps = AppResolver().getApplications(context).associateBy { it.id }

        val tvApp = apps.getValue("com.example.tvplayer")
        assertEquals("TV Player", tvApp.displayName)
        // The leanback URI is parsed back into an Intent and must name exactly the MAIN activity
        // that install registered.
        assertEquals(tv, Intent.parseUri(tvApp.launchIntentUriLeanback, 0).component)
        // A TV-only app launches through its leanback entry either way.
        assertEquals(tv, context.packageManager.resolveActivity(Intent.parseUri(tvApp.launchIntentUriDefault, 0), 0)!!
            .activityInfo.let { ComponentName(it.packageName, it.name) })

        val phoneApp = apps.getValue("com.example.notes")
        assertEquals("Notes", phoneApp.displayName)
        // An app with only a CATEGORY_LAUNCHER activity gets no leanback URI, while its default
        // URI still names its component.
        assertNull(phoneApp.launchIntentUriLeanback)
        assertEquals(phone, Intent.parseUri(phoneApp.launchIntentUriDefault, 0).component)
    }
}
