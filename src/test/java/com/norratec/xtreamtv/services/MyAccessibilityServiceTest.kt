/*
 * Tests MyAccessibilityService's key handling and the isAccessibilityServiceEnabled extension on
 * Context under Robolectric. The first test feeds key events to the service through reflection and
 * watches which activity gets started. The second writes the secure setting that lists enabled
 * services and checks the extension against it.
 */
package com.norratec.xtreamtv.services

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    // The system calls the protected onKeyEvent.
    private fun key(service: MyAccessibilityService, event: KeyEvent) = MyAccessibilityService::class.java
        .getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }.invoke(service, event) as Boolean

    @Test
    fun homeKeyStartsThisLaunchersHomeIntent() {
        val service = Robolectric.buildService(MyAccessibilityService::class.java).create().get()
        // A non-Home key is not consumed, so onKeyEvent returns false.
        assertFalse(key(service, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        assertTrue(key(service, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)))
        // Home is consumed on ACTION_DOWN but starts nothing yet; the launch happens only on
        // ACTION_UP.
        assertNull(shadowOf(app).peekNextStartedActivity())
        assertTrue(key(service, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)))

        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME))
        // It reaches MainActivity through MainActivity's HOME filter.
        val target = app.packageManager.resolveActivity(started, 0)!!.activityInfo
        assertEquals("com.norratec.xtreamtv.ui.MainActivity", target.name)
    }

    @Test
    fun serviceCountsAsEnabledOnlyWhenListedInTheSetting() {
        val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        // An entry for another app alone must not count as enabled.
        Settings.Secure.putString(app.contentResolver, key, "com.example.other/.Reader")
        assertFalse(app.isAccessibilityServiceEnabled(MyAccessibilityService::class.java))
        // The setting holds colon-separated package/class entries. The service counts once its own
        // full component is in the list, even next to another app's entry.
        Settings.Secure.putString(app.contentResolver, key,
            "com.example.other/.Reader:${app.packageName}/com.norratec.xtreamtv.services.MyAccessibilityService")
        assertTrue(app.isAccessibilityServiceEnabled(MyAccessibilityService::class.java))
    }
}
