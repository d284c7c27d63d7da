/*
 * Effect cleanup that calls onDestroy on the update manager when one is present; with a null
 * manager, disposal does nothing.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.norratec.xtreamtv.utils.UpdateManager

internal class UpdateManagerDisposable(private val updateManager: UpdateManager?) : DisposableEffectResult {
  override fun dispose() {
    updateManager?.onDestroy()
  }
}
