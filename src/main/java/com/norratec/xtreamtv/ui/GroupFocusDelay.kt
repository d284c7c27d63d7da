package com.norratec.xtreamtv.ui

import kotlinx.coroutines.delay

/**
 * Waits 300ms after a group row gains focus, then reports the group through
 * [onGroupFocused].
 */
internal suspend fun notifyGroupFocused(
    onGroupFocused: (playlistUrl: String, groupName: String) -> Unit,
    item: DrawerItem.Group
) {
    // If the calling coroutine is cancelled during the delay, nothing is reported.
    delay(300)
    onGroupFocused(item.playlistUrl, item.groupName)
}
