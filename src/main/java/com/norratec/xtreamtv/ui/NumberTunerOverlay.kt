/*
 * Draws the channel-number tuner's text over the screen. It shows the digits typed so far in large
 * type, or else a status message in smaller type, and draws nothing at all when both are empty.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The typed digits, else the tuner's status, in the top-right corner. Nothing in it is focusable,
 * so the overlay never takes focus from the section below.
 */
@Composable
fun NumberTunerOverlay(input: String, status: String?) {
    // Typed digits win over the status, and a null status counts as empty.
    val text = input.ifEmpty { status.orEmpty() }
    if (text.isEmpty()) return
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.TopEnd) {
        // The font size tells the two cases apart: 48sp for digits and 20sp for the status. The
        // rounded box behind the text is 80% opaque black.
        Text(
            text = text,
            color = Color.White,
            fontSize = if (input.isNotEmpty()) 48.sp else 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = appFontFamily,
            modifier = Modifier
                .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                .padding(horizontal = 24.dp, vertical = 12.dp)
        )
    }
}
