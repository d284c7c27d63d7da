/*
 * Saves a new EPG source name, shows a short toast, then swaps the top of the settings back stack
 * for a refreshed detail screen.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.PlaylistRepository

internal suspend fun saveEpgDetails(context: Context, currentScreen: SettingsScreen.EditEpg, newName: String, backStack: MutableState<List<SettingsScreen>>) {
  PlaylistRepository.updateEpgName(context, currentScreen.epgSource.id, newName)
  Toast.makeText(context, "Saved Successfully", Toast.LENGTH_SHORT).show()
  val updated = currentScreen.epgSource.copy(name = newName)
  // The top two entries give way to one detail screen built from the renamed copy.
  backStack.value = backStack.value.dropLast(2) + SettingsScreen.EpgDetail(updated)
}
