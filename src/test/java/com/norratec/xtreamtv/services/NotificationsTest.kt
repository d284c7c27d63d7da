/*
 * Follows one notification from TvNotificationListener into NotificationState, then into the
 * Compose NotificationDrawerDialog, and back out on dismissal. Robolectric builds and connects the
 * listener, the test adds notifications to its shadow's active list, and onNotificationPosted is
 * called by hand. The drawer is read through its dialog's semantics labels. resetComposeFrames
 * also runs before the activity is built, so the drawer starts from a clean frame state.
 */
package com.norratec.xtreamtv.services

import android.app.Notification
import android.service.notification.StatusBarNotification
import android.text.SpannableString
import android.text.style.StyleSpan
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norratec.xtreamtv.ui.NotificationDrawerDialog
import com.norratec.xtreamtv.ui.allLabels
import com.norratec.xtreamtv.ui.click
import com.norratec.xtreamtv.ui.dialogSemantics
import com.norratec.xtreamtv.ui.resetComposeFrames
import com.norratec.xtreamtv.ui.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    // Leaves no pending frame flag behind for the next Compose test in this JVM.
    @After
    fun tearDown() = resetComposeFrames()

    @Test
    fun postedNotificationReachesStateAndDrawerAndDismissRemovesIt() {
        val listener = Robolectric.buildService(TvNotificationListener::class.java).create().get()
        listener.onListenerConnected()
        // A styled title, as apps often post it.
        val title = SpannableString("Match starts").apply { setSpan(StyleSpan(1), 0, 5, 0) }
        val notification = Notification.Builder(listener, "c").setContentText("Kick-off in 5 minutes").build()
        // Writing the title into extras directly keeps the SpannableString object itself in the
        // notification.
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title)
        // This ongoing notification is active too but is never announced through
        // onNotificationPosted. The state check below therefore expects only the sports title.
        val ongoing = Notification.Builder(listener, "c").setContentTitle("Playing").setOngoing(true).build()
        shadowOf(listener).addActiveNotification("com.example.sports", 1, notification)
        shadowOf(listener).addActiveNotification("com.example.music", 2, ongoing)
        val posted: StatusBarNotification = listener.activeNotifications.first { it.id == 1 }
        listener.onNotificationPosted(posted)

        assertEquals(listOf("Match starts"), NotificationState.notifications.value.map { it.title })

        resetComposeFrames()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { NotificationDrawerDialog(onDismiss = {}) }
        waitUntil { "Match starts" in dialogSemantics().allLabels() }
        assertTrue("Kick-off in 5 minutes" in dialogSemantics().allLabels())

        // Tapping Dismiss must cancel the notification in the listener: the next check finds its
        // key gone from the active list before the state is touched.
        dialogSemantics().click("Dismiss")
        // The system answers a cancel with onNotificationRemoved.
        assertTrue(listener.activeNotifications.none { it.key == posted.key })
        listener.onNotificationRemoved(posted)
        // The state empties only after the removal callback, and the drawer then switches to its
        // empty text.
        assertTrue(NotificationState.notifications.value.isEmpty())
        waitUntil { "No new notifications" in dialogSemantics().allLabels() }
    }
}
