/*
 * Shows a side panel for choosing which TV channels are visible, in two steps: a list of apps,
 * then the channels of the chosen app with a checkbox each. ManageChannelsPanel holds which screen
 * is shown and the chosen app, and swaps AppListScreen and ChannelListScreen with a horizontal
 * slide. Each screen shows a spinner while its loader fills remembered state off the main thread,
 * then a LazyColumn, and moves focus into the list once loading ends. Ticking a channel writes to
 * SharedPreference at once and calls onChannelsUpdated, so the caller learns of each change while
 * the panel is still open.
 */
package com.norratec.xtreamtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.norratec.xtreamtv.R
import com.norratec.xtreamtv.services.SharedPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Hosts both screens in a 360 dp side panel; onDismiss closes the whole dialog, while back inside
 * the channel screen only returns to the app list.
 */
@Composable
fun ManageChannelsPanel(
    onDismiss: () -> Unit,
    onChannelsUpdated: () -> Unit
) {
    // Both values are remembered here, so they survive the screen swap but reset to the app list
    // with no app once the panel leaves composition. selectedAppInfo is not cleared on going back,
    // so the outgoing channel screen still has its app while it slides out.
    var screen by remember { mutableStateOf(Screen.APP_LIST) }
    var selectedAppInfo by remember { mutableStateOf<TvAppInfo?>(null) }

    SidePanelDialog(onDismiss = onDismiss) {
        // Title depends on the current screen
        val currentTitle = if (screen == Screen.APP_LIST) "Manage Channels" else (selectedAppInfo?.label ?: "Channels")

        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(360.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xE60A0A0A), Color(0xCC141414))
                    )
                )
        ) {
            // Simple Title Header
            Text(
                text = currentTitle,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                fontFamily = appFontFamily,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0x33000000))
                    .padding(start = 32.dp, top = 48.dp, end = 32.dp, bottom = 24.dp)
            )

            // Content with Animated Transitions
            AnimatedContent(
                targetState = screen,
                label = "NavAnimation",
                transitionSpec = {
                    // Slide logic: If going to Channel List, slide Right-to-Left
                    if (targetState == Screen.CHANNEL_LIST) {
                        // Entering content starts one full width to the right (offset = width) and
                        // slides to 0, while the old screen moves from 0 to -width, off the left
                        // edge; the else branch mirrors both signs.
                        slideInHorizontally { width -> width } + fadeIn() togetherWith
                                slideOutHorizontally { width -> -width } + fadeOut()
                    } else {
                        // If going back to Apps, slide Left-to-Right
                        slideInHorizontally { width -> -width } + fadeIn() togetherWith
                                slideOutHorizontally { width -> width } + fadeOut()
                    }
                }
            ) { targetScreen ->
                when (targetScreen) {
                    Screen.APP_LIST -> {
                        // selectedAppInfo is set before screen changes, so when CHANNEL_LIST is
                        // first composed the let below already finds the app.
                        AppListScreen(
                            onAppSelected = {
                                selectedAppInfo = it
                                screen = Screen.CHANNEL_LIST
                            }
                        )
                    }
                    Screen.CHANNEL_LIST -> {
                        // With no app set, the channel screen draws nothing rather than failing.
                        selectedAppInfo?.let { app ->
                            ChannelListScreen(
                                appInfo = app,
                                onBack = { screen = Screen.APP_LIST },
                                onUpdate = onChannelsUpdated
                            )
                        }
                    }
                }
            }
        }
    }
}


/**
 * Lists apps for the first step; the list and loading flag live in remembered holders handed to
 * AppListLoader, which fills them.
 */
@Composable
fun AppListScreen(onAppSelected: (TvAppInfo) -> Unit) {
    val context = LocalContext.current
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val appsState = remember { mutableStateOf<List<TvAppInfo>>(emptyList()) }
    val apps by appsState

    val focusRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        // Keeps the spinner up at least 400 ms before loading begins; the effect is keyed on Unit,
        // so loading runs once per entry into composition, not on each recomposition.
        delay(400)
        // The provider is read on the IO dispatcher; the loader sets apps before isLoading on Main,
        // so the list already holds its data when the spinner is replaced.
        withContext(Dispatchers.IO) {
            AppListLoader(context, appsState, isLoadingState).load()
        }
    }

    // --- Request focus when loading finishes ---
    LaunchedEffect(isLoading) {
        // Runs each time isLoading changes but acts only once it turns false; the 100 ms wait lets
        // the LazyColumn that replaces the spinner compose before focus is asked for.
        if (!isLoading) {
            delay(100)
            // requestFocus throws IllegalStateException when the requester is not attached to any
            // composed node; the catch leaves the screen without focus instead of crashing.
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    if (isLoading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys must be unique across the LazyColumn, as Compose rejects duplicates; with keys,
            // per-item state follows the app rather than its position.
            items(
                apps.size,
                key = AppListItemKey({ it.packageName }, apps),
                contentType = AppListContentType(NullContentType, apps)
            ) { index ->
                AppListItemContent(apps, focusRequester, onAppSelected, appsState)(this, index)
            }
            // With zero apps the items call above adds nothing, so this single message row is the
            // only content.
            if (apps.isEmpty()) {
                item {
                    Text(
                        text = "No Live TV apps found.",
                        color = Color.Gray,
                        fontFamily = appFontFamily,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }
    }
}
/**
 * Draws one app row with its application icon, label and channel count, e.g. a label "News" with
 * 12 channels reads "News (12)".
 */
@Composable
fun AppListItem(appInfo: TvAppInfo, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Keyed on packageName so the PackageManager lookup and request build run once per package,
    // not on every recomposition.
    val imageRequest = remember(appInfo.packageName) {
        val drawable = try {
            // getApplicationIcon throws NameNotFoundException for a package that is not installed;
            // null then becomes the request data and the ic_tv_minimal painter given as error is
            // shown.
            context.packageManager.getApplicationIcon(appInfo.packageName)
        } catch (e: Exception) {
            null
        }
        ImageRequest.Builder(context)
            .data(drawable)
            .crossfade(true)
            .build()
    }

    // Order matters: onFocusChanged sits before clickable and focusable so it sees their focus,
    // and background comes before padding so the focus highlight fills the full row width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(onClick = onClick)
            .focusable()
            .background(if (isFocused) Color(0xFF333333) else Color.Transparent)
            .padding(horizontal = 32.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = imageRequest,
            contentDescription = null,
            modifier = Modifier.size(32.dp).clip(CircleShape),
            placeholder = painterResource(id = R.drawable.ic_tv_minimal),
            error = painterResource(id = R.drawable.ic_tv_minimal)
        )
        Spacer(modifier = Modifier.width(16.dp))
        Text(
            text = "${appInfo.label} (${appInfo.channelCount})",
            color = Color.White,
            fontSize = 13.sp,
            fontFamily = appFontFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Lists the chosen app's channels with a checkbox each, checked when the channel id is in the
 * stored selection; a Back to Apps row always sits first.
 */
@Composable
fun ChannelListScreen(appInfo: TvAppInfo, onBack: () -> Unit, onUpdate: () -> Unit) {
    val context = LocalContext.current
    val channelsState = remember { mutableStateOf<List<TvChannelInfo>>(emptyList()) }
    val channels by channelsState
    // Read once when the screen enters composition; each toggle updates this copy and
    // SharedPreference together, and the copy alone drives the checkbox redraw.
    var selectedIds by remember { mutableStateOf(SharedPreference.getSelectedChannelIds()) }
    val focusRequester = remember { FocusRequester() }
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState

    // Back returns to the app list instead of closing the panel
    BackHandler {
        onBack()
    }

    // Load channels off the main thread
    LaunchedEffect(appInfo) {
        // The effect is keyed on appInfo, so a different app reloads; ChannelListLoader receives
        // the state holders and sets channels and isLoading itself.
        withContext(Dispatchers.IO) {
            ChannelListLoader(context, appInfo, channelsState, isLoadingState).load()
        }
    }

    LaunchedEffect(isLoading) {
        // Focus goes to the back button row, the only node given focusRequester; when the app has
        // no channels no focus is requested at all.
        if (!isLoading && channels.isNotEmpty()) {
            delay(100)
            try {
                focusRequester.requestFocus()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    if (isLoading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // A fixed string key keeps this row's identity apart from the channel rows below.
            item(key = "back_button") {
                SettingsMenuItem(
                    label = "Back to Apps",
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                    modifier = Modifier.focusRequester(focusRequester),
                    onClick = onBack
                )
            }

            // Channel keys must be unique within the list, including against "back_button", or
            // Compose throws.
            items(
                channels.size,
                key = ChannelListItemKey({ (it as TvChannelInfo).id }, channels),
                contentType = ChannelListContentType(NullContentType, channels)
            ) { index ->
                val channel = channels[index]
                // Remembered inside the keyed item, so the focus highlight belongs to that
                // channel, not to a row position.
                var isFocused by remember { mutableStateOf(false) }
                // The selection holds ids as strings, so the id is converted before lookup; e.g.
                // id 42 is checked when the set has "42".
                val isChecked = selectedIds.contains(channel.id.toString())

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(55.dp)
                        .onFocusChanged { isFocused = it.isFocused }
                        .clickable {
                            // isChecked is the value from the last composition, so a tap flips it:
                            // for unchecked id 42 the set gains "42" and setChannelVisibility(42,
                            // true) is stored, then onUpdate tells the panel's caller.
                            selectedIds = if (isChecked) selectedIds - channel.id.toString() else selectedIds + channel.id.toString()
                            SharedPreference.setChannelVisibility(channel.id, !isChecked)
                            onUpdate()
                        }
                        .focusable()
                        .background(if (isFocused) Color(0xFF333333) else Color.Transparent)
                        .padding(horizontal = 32.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = channel.displayName,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontFamily = appFontFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )

                    val icon = if (isChecked) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank
                    Icon(
                        imageVector = icon,
                        contentDescription = if (isChecked) "Checked" else "Unchecked",
                        tint = Color.White,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }

            // When the app yields no channels, only the back row precedes this message.
            if (channels.isEmpty()) {
                item {
                    Text(
                        text = "No programmes found for this app.",
                        color = Color.Gray,
                        fontFamily = appFontFamily,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }
    }
}
