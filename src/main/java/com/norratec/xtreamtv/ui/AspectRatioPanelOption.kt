/*
 * Draws the label and mode pair at index as a settings menu item with a radio icon, and clicking
 * passes its mode, not its index, to onModeSelected.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.AspectRatioPanelOption(
    index: Int,
    items: List<Pair<String, Int>>,
    currentMode: Int,
    onModeSelected: (Int) -> Unit
) {
    val (label, mode) = items[index]
    // Selection compares mode values, so two pairs that share a mode both show as checked.
    val isSelected: Boolean = mode == currentMode
    val icon = if (isSelected) {
        Icons.Default.RadioButtonChecked
    } else {
        Icons.Default.RadioButtonUnchecked
    }
    SettingsMenuItem(
        label = label,
        icon = icon,
        onClick = { onModeSelected(mode) }
    )
}
