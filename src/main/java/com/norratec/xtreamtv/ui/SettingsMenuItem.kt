/*
 * Defines the settings menu row and the font family shared by the settings and overlay texts. The
 * row is full width, with an icon and a label whose colours invert while it has focus.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norratec.xtreamtv.R

/**
 * Built once from the bundled font resource and read by every text that sets appFontFamily,
 * including the tuner overlay.
 */
val appFontFamily = FontFamily(Font(R.font.app_font_family))

@Composable
fun SettingsMenuItem(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // One interaction source is shared by clickable and the focus collector, so focus that
    // clickable reports is what flips isFocused.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Focus is shown only by the white background and black content, because clickable gets
    // indication = null and draws no highlight of its own. The background comes before the
    // padding, so it covers the padded area too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (isFocused) Color.White else Color.Transparent)
            .settingsRow(label)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 32.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Content colour is the inverse of the background: black on white when focused, white on
        // transparent otherwise.
        val contentColor = if (isFocused) Color.Black else Color.White
        Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(16.dp))
        Text(label, color = contentColor, fontSize = 14.sp, fontFamily = appFontFamily)
    }
}
