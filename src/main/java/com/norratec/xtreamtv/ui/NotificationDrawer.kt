/*
 * Shows the current notifications as a full-height panel that slides in from the right edge inside
 * a full-screen dialog, driven mainly by D-pad focus. NotificationDrawerDialog hosts the Dialog
 * and animates NotificationDrawerPanel in. The panel observes NotificationState.notifications and
 * recomposes on every emission, switching between an empty message and a keyed list. User actions
 * go through TvNotificationListener.instance when one exists: clear-all calls dismissAll and also
 * empties NotificationState directly, while opening or dismissing a single row only calls
 * dismissNotification. Each focusable element tracks its own focus flag to drive highlight,
 * padding and marquee changes, and the first row is focused shortly after the panel appears.
 */
package com.norratec.xtreamtv.ui

import android.content.pm.PackageManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.norratec.xtreamtv.services.NotificationState
import com.norratec.xtreamtv.services.TvNotificationListener
import kotlinx.coroutines.delay

/**
 * The Dialog opts out of the platform default width and of fitting system windows, so its content
 * can cover the whole screen and the panel can reach the top and bottom edges; the dialog's
 * dismiss request goes straight to onDismiss.
 */
@Composable
fun NotificationDrawerDialog(
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The state starts at false with a target of true, so AnimatedVisibility plays the enter
        // slide on first composition instead of showing the panel already in place; remember keeps
        // it across recompositions so the slide runs once per dialog.
        var visibleState = remember { MutableTransitionState(false).apply { targetState = true } }

        // CenterEnd pins the 360dp panel to the right edge of the full-screen box.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
            // Each slide lambda receives the panel's full width and returns it as the offset, so a
            // 360dp panel starts or ends 360dp to the right, fully off-screen.
            AnimatedVisibility(
                visibleState = visibleState,
                enter = slideInHorizontally { it },
                exit = slideOutHorizontally { it }
            ) {
                // Closing from inside the panel uses the same callback as the dialog's own dismiss
                // request.
                NotificationDrawerPanel(onClose = onDismiss)
            }
        }
    }
}

@Composable
fun NotificationDrawerPanel(onClose: () -> Unit) {
    val context = LocalContext.current
    // collectAsState without an initial value reads the flow's current value, so the first frame
    // already shows the existing list.
    val notifications by NotificationState.notifications.collectAsState()
    // Attached only to the row at index 0, so with an empty list nothing is attached to this
    // requester.
    val firstItemRequester = remember { FocusRequester() }

    // Auto-focus
    LaunchedEffect(Unit) {
        // The delay gives the LazyColumn time to compose and attach the first row's requester;
        // requestFocus on an unattached requester throws, which is caught and ignored, for example
        // when the list is empty. LaunchedEffect(Unit) runs once, so later list changes never move
        // focus back to the top.
        delay(100)
        try { firstItemRequester.requestFocus() } catch(e: Exception) { }
    }

    // The gradient runs from about 90% opaque near-black on the left (alpha 0xE6 = 230/255) to 80%
    // (0xCC = 204/255) on the right.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(360.dp)
            .background(
                Brush.horizontalGradient(
                    colors = listOf(Color(0xE60A0A0A), Color(0xCC141414))
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // --- Header ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0x33000000))
                .padding(start = 32.dp, top = 48.dp, end = 32.dp, bottom = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(Icons.Default.Notifications, null, tint = Color.White)
            Spacer(Modifier.width(12.dp))
            Text(
                "Notifications",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = appFontFamily
            )
            // The weighted spacer takes all leftover width, pushing the clear-all button to the
            // header's end.
            Spacer(Modifier.weight(1f))

            if (notifications.isNotEmpty()) {
                // Remembered inside the if, so when the list empties and the button leaves
                // composition, its focus flag is dropped and starts false again next time.
                var isClearHover by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .onFocusChanged { isClearHover = it.isFocused }
                        .clickable {
                            // The safe call skips dismissAll when no listener instance exists, but
                            // the next line always empties NotificationState, so the drawer
                            // switches to the empty message at once.
                            TvNotificationListener.instance?.dismissAll()
                            NotificationState.updateNotifications(emptyList())
                        }
                        .focusable()
                        .background(if (isClearHover) Color(0xFF333333) else Color.Transparent)
                        .padding(horizontal = if(isClearHover) 12.dp else 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(Icons.Default.ClearAll, "Clear All", tint = if (isClearHover) Color.White else Color.Gray, modifier = Modifier.size(20.dp))
                    AnimatedVisibility(visible = isClearHover) {
                        Text("CLEAR ALL", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = appFontFamily, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }

        // The empty message fills the space below the header.
        if (notifications.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No new notifications", color = Color.Gray, fontFamily = appFontFamily)
            }
        } else {
            // weight(1f) gives the list all height left under the header inside the Column.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(vertical = 0.dp)
            ) {
                // Keying by notification key makes each row's remembered focus flags and icon
                // follow its notification when others are added or removed; keys must be unique,
                // as LazyColumn rejects duplicate keys.
                items(count = notifications.size, key = { notifications[it].key }) { index ->
                    val data = notifications[index]

                    var isFocused by remember { mutableStateOf(false) }

                    // Separate from isFocused because the content area and the dismiss box are two
                    // focus targets in one row.
                    var isDismissHovered by remember { mutableStateOf(false) }

                    val pm = context.packageManager
                    // The icon is looked up once per package name; an uninstalled package throws
                    // NameNotFoundException and yields null, leaving only the dark gray square
                    // behind the image.
                    val appIcon = remember(data.packageName) {
                        try {
                            pm.getApplicationIcon(data.packageName)
                        } catch(e: PackageManager.NameNotFoundException) {
                            null
                        }
                    }

                    // Two focus targets sit side by side, so left and right on the D-pad move
                    // between opening the notification and dismissing it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // 1. MAIN CONTENT
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .then(if (index == 0) Modifier.focusRequester(firstItemRequester) else Modifier)
                                .onFocusChanged { isFocused = it.isFocused }
                                .clickable {
                                    // Fire the notification's intent
                                    try { data.intent?.send() } catch(e: Exception) {}

                                    // Clear this specific notification
                                    TvNotificationListener.instance?.dismissNotification(data.key)

                                    // Runs after the intent send and the dismissal, so activating
                                    // a row closes the drawer even when the notification has no
                                    // intent or sending it threw.
                                    onClose()
                                }
                                .focusable()
                                .background(if (isFocused) Color(0xFF333333) else Color.Transparent)
                                .padding(start = 24.dp, end = 16.dp),

                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Icon
                            AsyncImage(
                                model = appIcon,
                                contentDescription = null,
                                modifier = Modifier.size(36.dp).background(Color.DarkGray),
                                contentScale = ContentScale.Fit
                            )

                            Spacer(modifier = Modifier.width(16.dp))

                            // Text
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The title is cut to one line with an ellipsis and switches to a
                                // scrolling marquee only while its row's content area is focused.
                                Text(
                                    text = data.title,
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = appFontFamily,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = if (isFocused) Modifier.basicMarquee() else Modifier
                                )
                                // The body text follows the same rule as the title, so both lines
                                // scroll together on focus.
                                Text(
                                    text = data.text,
                                    color = Color.LightGray,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    fontFamily = appFontFamily,
                                    modifier = if (isFocused) Modifier.basicMarquee() else Modifier
                                )
                            }
                        }

                        // 2. DELETE BUTTON
                        Box(
                            modifier = Modifier
                                .width(40.dp)
                                .fillMaxHeight()
                                .onFocusChanged { isDismissHovered = it.isFocused }
                                .clickable {
                                    // No onClose here, so the drawer stays open; this handler does
                                    // not touch NotificationState, so the row remains until
                                    // NotificationState.notifications emits a list without it.
                                    TvNotificationListener.instance?.dismissNotification(data.key)
                                }
                                .focusable()
                                .background(if (isDismissHovered) Color(0xFF333333) else Color.Transparent),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon brightens from gray to white while the dismiss box is
                            // focused, matching its darker background.
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Dismiss",
                                tint = if (isDismissHovered) Color.White else Color.Gray,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
