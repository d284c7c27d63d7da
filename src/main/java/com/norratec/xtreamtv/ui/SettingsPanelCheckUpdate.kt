/*
 * Checks for an app update when an UpdateManager is given and shows the update dialog with the
 * reported values, or a toast when none is available. Without a manager it only shows a toast.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import com.norratec.xtreamtv.utils.UpdateManager

internal suspend fun settingsPanelCheckUpdate(updateManager: UpdateManager?, context: Context) {
    if (updateManager != null) { 
        updateManager.checkForUpdate(
            onUpdateAvailable = { v, u -> updateManager.showUpdateDialog(v, u) }, 
            onNoUpdate = { Toast.makeText(context, "You are already on the latest version", Toast.LENGTH_SHORT).show() }
        ) 
    } else { 
        Toast.makeText(context, "Update service unavailable", Toast.LENGTH_SHORT).show() 
    }
}
