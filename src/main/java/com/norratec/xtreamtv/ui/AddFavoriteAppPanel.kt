/*
 * Shows a side drawer that lists the apps that can be added to favorites and passes the chosen one
 * to onAppSelected. The drawer sits inside SidePanelDialog, which receives onDismiss unchanged. It
 * has a header row, then either an empty-state message or a lazy list of rows. Shortly after the
 * panel appears, focus moves to the first row so that directional navigation starts there. Each
 * row loads its icon from the app's stored launch intent URI, and it scrolls its name as a marquee
 * while focused.
 */
package com.norratec.xtreamtv.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norratec.xtreamtv.models.AppItemData
import kotlinx.coroutines.delay

/**
 * Rows appear in the order of availableApps. Selecting a row only invokes onAppSelected with that
 * item; the panel neither removes the item nor closes itself.
 */
@Composable
fun AddFavoriteAppPanel(
    availableApps: List<AppItemData>,
    onDismiss: () -> Unit,
    onAppSelected: (AppItemData) -> Unit
) {
    val drawerWidth = 360.dp
    val context = LocalContext.current
    val firstAppRequester = remember { FocusRequester() }

    // With the Unit key, this runs once each time the panel enters composition. The 100 ms delay
    // gives the LazyColumn time to compose row 0 and attach the requester. When the list is empty,
    // no row ever attaches the requester, and the try swallows the exception that requestFocus
    // throws.
    LaunchedEffect(Unit) {
        delay(100)
        try { firstAppRequester.requestFocus() } catch (e: Exception) { }
    }

    SidePanelDialog(onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(drawerWidth)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xE60A0A0A),
                        Color(0xCC141414)))
                )
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0x33000000))
                    .padding(start = 32.dp, end = 32.dp, top = 48.dp, bottom = 24.dp)
            ) {
                Text(
                    text = "Select App",
                    fontSize = 18.sp,
                    color = Color.White,
                    fontFamily = appFontFamily,
                    fontWeight = FontWeight.Bold
                )
            }

            // In this branch the requester stays unattached, which is the case that the focus
            // effect above tolerates.
            if (availableApps.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("All apps are already in favorites!", color = Color.Gray, fontFamily = appFontFamily)
                }
            } else {
                // weight(1f) gives the list whatever height remains below the header, so long
                // lists scroll inside the drawer instead of pushing past it.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    itemsIndexed(availableApps) { index, appItem ->
                        var isFocused by remember { mutableStateOf(false) }
                        val packageManager = context.packageManager

                        // Icon comes from the launch intent's package, falling back to its component's package
                        val appIcon: Drawable? = remember(appItem) {
                            // Keying on appItem caches the lookup, so recompositions such as focus
                            // changes do not repeat the parse and the package manager calls.
                            try {
                                // The leanback URI is preferred and the default URI is the
                                // fallback. Any failure, such as a malformed URI or a package that
                                // is no longer installed, ends in the catch and gives a null icon.
                                val intent = Intent.parseUri(appItem.launchIntentUriLeanback ?: appItem.launchIntentUriDefault, 0)
                                intent.`package`?.let { packageManager.getApplicationIcon(it) }
                                    ?: intent.component?.packageName?.let { packageManager.getApplicationIcon(it) }
                            } catch (e: Exception) { null }
                        }

                        // The lambda is remembered against both the callback and the item, so
                        // clickable receives the same instance across recompositions until either
                        // of them changes.
                        val onAppSelectedCallback = remember(onAppSelected, appItem) {
                            { onAppSelected(appItem) }
                        }

                        // Only index 0 carries firstAppRequester. onFocusChanged is placed before
                        // clickable and focusable, so it sees their focus state and stores it in
                        // isFocused, which drives the highlight and the marquee. The background
                        // comes before the padding, so the highlight covers the full row width.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(55.dp)
                                .then(
                                    if (index == 0)
                                        Modifier.focusRequester(firstAppRequester)
                                    else Modifier
                                )
                                .onFocusChanged { isFocused = it.isFocused }
                                .clickable(onClick = onAppSelectedCallback)
                                .focusable()
                                .background(if (isFocused) Color(0xFF333333) else Color.Transparent)
                                .padding(horizontal = 32.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            AsyncImage(model = appIcon, contentDescription = null, modifier = Modifier.size(32.dp).clip(CircleShape))
                            Spacer(modifier = Modifier.width(16.dp))

                            Text(
                                text = appItem.displayName,
                                color = Color.White,
                                fontSize = 13.sp,
                                fontFamily = appFontFamily,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = if (isFocused) Modifier.basicMarquee() else Modifier,
                            )
                        }
                    }
                }
            }
        }
    }
}
