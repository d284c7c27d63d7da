/*
 * Callback object that passes its stored value to the current selection handler, then closes the
 * picker by clearing the dialog state.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState

internal class SelectOptionAction(
  private val value: Any?,
  private val onOptionSelectedState: MutableState<(Any?) -> Unit>,
  private val showSelectorDialogState: MutableState<SettingsPickerType?>,
) : () -> Unit {
  override fun invoke() {
    onOptionSelectedState.value(value)
    showSelectorDialogState.value = null
  }
}
