package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState

private suspend fun panelPushLogin(backStack: MutableState<List<SettingsScreen>>) {
    // Pushes the Login screen onto the settings back stack.
    settingsPanelPush(backStack, SettingsScreen.Login)
}
