/*
 * Saves a playlist's new name and user agent, shows a toast, then replaces the top two back-stack
 * entries with a detail screen for the updated copy.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun savePlaylistDetails(
  context: Context,
  currentScreen: SettingsScreen.EditPlaylist,
  newName: String,
  newAgent: String,
  backStack: MutableState<List<SettingsScreen>>,
) {
  PlaylistRepository.updatePlaylistDetails(context, currentScreen.playlist.id, newName, newAgent)
  Toast.makeText(context, "Saved Successfully", Toast.LENGTH_SHORT).show()
  val updated = currentScreen.playlist.copy(name = newName, userAgent = newAgent)
  // VOD playlists get their own detail screen type; all others get the regular one.
  backStack.value = backStack.value.dropLast(2) + if (updated.isVod) SettingsScreen.VodPlaylistDetail(updated) else SettingsScreen.PlaylistDetail(updated)
}
