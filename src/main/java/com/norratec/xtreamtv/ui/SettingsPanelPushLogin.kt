/*
 * Pushes the login screen onto the settings back stack.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState

internal suspend fun panelPushLogin(backStack: MutableState<List<SettingsScreen>>) {
    pushSettingsScreen(backStack, SettingsScreen.Login)
}
