/*
 * Logs out through the repository, then clears both login flags and confirms with a toast.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.repository.AuthRepository

internal suspend fun settingsPanelLogout(
    authRepo: AuthRepository,
    context: Context,
    isLoggedIn: MutableState<Boolean>,
    isP: MutableState<Boolean>
) {
    // The flags change only after logout returns, and if it throws they stay set.
    authRepo.logout(); 
    isLoggedIn.value = false; 
    isP.value = false; 
    Toast.makeText(context, "Logged out successfully", Toast.LENGTH_SHORT).show()
}
