/*
 * Mirrors the device's active notifications into NotificationState. Each connect, post or removal
 * rebuilds the whole filtered list and pushes it, rather than applying the single change. The
 * companion instance is set only while the listener is connected, so other code can reach
 * dismissNotification and dismissAll through it only during that time.
 */
package com.norratec.xtreamtv.services

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class TvNotificationListener : NotificationListenerService() {

    companion object {
        /**
         * Cleared on disconnect, so callers must null-check it before dismissing anything.
         */
        var instance: TvNotificationListener? = null
            private set
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
        broadcastNotifications()
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        instance = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        broadcastNotifications()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        broadcastNotifications()
    }

    private fun broadcastNotifications() {
        try {
            // A null list skips the update, leaving the previous state in place.
            val active = activeNotifications ?: return
            // Drops ongoing notifications and group summaries, keeping only dismissable individual
            // entries.
            val valid = active
                .filter { !it.isOngoing && (it.notification.flags and Notification.FLAG_GROUP_SUMMARY) == 0 }
                .mapNotNull { sbn ->
                    val extras = sbn.notification.extras
                    val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim() ?: ""
                    val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim() ?: ""
                    // Entries with neither a title nor text are skipped entirely.
                    if (title.isEmpty() && text.isEmpty()) return@mapNotNull null

                    TvNotification(
                        key = sbn.key,
                        packageName = sbn.packageName,
                        title = title.ifEmpty { "Notification" },
                        text = text,
                        intent = sbn.notification.contentIntent
                    )
                }.reversed()

            NotificationState.updateNotifications(valid)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dismissNotification(key: String) {
        cancelNotification(key)
    }

    fun dismissAll() {
        cancelAllNotifications()
    }
}
