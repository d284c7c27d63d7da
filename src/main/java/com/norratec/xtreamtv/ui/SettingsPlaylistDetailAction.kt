/*
 * Click action that opens the detail screen for one playlist by pushing it onto the settings back
 * stack.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistMetadata

internal class SettingsPlaylistDetailAction(
    private val pl: PlaylistMetadata,
    private val backStack: MutableState<List<SettingsScreen>>
) : () -> Unit {
    override fun invoke() { pushSettingsScreen(backStack, SettingsScreen.PlaylistDetail(pl)) }
}
