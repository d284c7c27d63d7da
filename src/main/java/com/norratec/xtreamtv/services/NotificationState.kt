package com.norratec.xtreamtv.services

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The notifications that TvNotificationListener last published; the badge and the drawer read it.
 */
object NotificationState {
    private val _notifications = MutableStateFlow<List<TvNotification>>(emptyList())
    val notifications: StateFlow<List<TvNotification>> = _notifications.asStateFlow()

    fun updateNotifications(list: List<TvNotification>) {
        _notifications.value = list
    }
}
