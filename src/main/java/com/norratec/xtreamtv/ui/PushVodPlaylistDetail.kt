/*
 * Wraps a playlist and the settings back stack as a no-argument callback. Invoking it pushes a
 * VodPlaylistDetail screen for that playlist.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata

internal class PushVodPlaylistDetail(
    private val pl: PlaylistMetadata,
    private val backStack: MutableState<List<SettingsScreen>>
) : () -> Unit {
    override fun invoke() {
        pushSettingsScreen(backStack, SettingsScreen.VodPlaylistDetail(pl))
    }
}
