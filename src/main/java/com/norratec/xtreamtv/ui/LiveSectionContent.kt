/*
 * Provides shared Compose content for the live section as top-level lambda values instead of
 * functions, so each can be passed wherever a lambda of the matching receiver type is expected.
 * The LazyItemScope values give fixed empty-state messages and vertical spacers. The
 * AnimatedContentScope values take a nullable EpgProgram and show its title or description, with
 * fixed text when it is null. None of them hold state, so they can be called in any order and any
 * number of times.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norratec.xtreamtv.data.EpgProgram

/**
 * This is a top-level val, so the lambda is created once and every caller gets the same instance.
 */
internal val noTracksAvailableItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "No tracks available.",
        modifier = Modifier.padding(horizontal = 32.dp),
        color = Color.Gray,
        fontSize = 12.sp,
        fontFamily = appFontFamily
    )
}

/**
 * A null program shows the fallback title. One line with an ellipsis keeps the header height fixed
 * for any title length. The AnimatedContentScope receiver means this can only be used where that
 * scope is available.
 */
internal val programTitleContent: @Composable AnimatedContentScope.(EpgProgram?) -> Unit = { program ->
    Text(
        text = program?.title ?: "No Information",
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = appFontFamily,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * A null program shows the placeholder text. The text is capped at two lines with an ellipsis, so
 * long descriptions never grow the panel.
 */
internal val programDescriptionContent: @Composable AnimatedContentScope.(EpgProgram?) -> Unit = { program ->
    Text(
        text = program?.description ?: "No program information",
        color = Color.LightGray,
        fontSize = 12.sp,
        fontFamily = appFontFamily,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )
}

/**
 * This adds an 8dp vertical gap as its own list item, so the gap can be placed between items
 * without adding padding to the items themselves.
 */
internal val smallSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
}

/**
 * The fixed 100dp height gives an empty list a visible area with the message centred in it.
 */
internal val hiddenGroupsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.Center) {
        // No fontSize is set here, unlike the other gray messages, so this text takes its size
        // from the surrounding text style.
        Text(
            text = "No hidden groups.",
            color = Color.Gray,
            fontFamily = appFontFamily
        )
    }
}

/**
 * This uses the same 100dp centred box as the hidden-groups empty state, so the two empty lists
 * look the same and differ only in their message.
 */
internal val hiddenChannelsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.Center) {
        Text(
            text = "No hidden channels.",
            color = Color.Gray,
            fontFamily = appFontFamily
        )
    }
}

/**
 * At 24dp, this is three times the 8dp spacers.
 */
internal val largeSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}
