package com.norratec.xtreamtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.EpgSourceMetadata
import com.norratec.xtreamtv.data.PlaylistMetadata
import com.norratec.xtreamtv.data.PlaylistRepository
import com.norratec.xtreamtv.data.PlaylistResult
import com.norratec.xtreamtv.data.repository.AuthRepository
import com.norratec.xtreamtv.services.SharedPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * The live section's settings panel: a back stack of [SettingsScreen] starting at Main. Back pops a
 * screen (or closes the selector dialog / add-playlist wizard first) and calls [onClose] at Main.
 */
@Composable
fun SettingsPanel(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val backStack = remember { mutableStateOf<List<SettingsScreen>>(listOf(SettingsScreen.Main)) }
    val authRepo = remember { AuthRepository(context) }
    val isLoggedIn = remember { mutableStateOf(authRepo.isLoggedIn()) }
    val isP = remember { mutableStateOf(false) }
    val showSelectorDialog = remember { mutableStateOf<SettingsPickerType?>(null) }
    val onOptionSelected = remember { mutableStateOf<(Any?) -> Unit>({}) }
    val selectorOptions = remember { mutableStateOf<List<Pair<String, Any>>>(emptyList()) }
    // Non-null while the add-playlist wizard is open: true when it was opened from the VOD list.
    val wizardIsVod = remember { mutableStateOf<Boolean?>(null) }
    val contentFocus = remember { FocusRequester() }
    val screen = backStack.value.last()

    LaunchedEffect(isLoggedIn.value) {
        // checkPStatus lets network errors reach its caller: offline, the account counts as not premium.
        if (isLoggedIn.value) isP.value = try { authRepo.checkPStatus() } catch (e: IOException) { false }
    }
    LaunchedEffect(screen, wizardIsVod.value) {
        withFrameNanos { }
        contentFocus.requestFocus()
    }
    BackHandler {
        when {
            showSelectorDialog.value != null -> showSelectorDialog.value = null
            wizardIsVod.value != null -> wizardIsVod.value = null
            else -> SettingsPanelPop(onClose, backStack)
        }
    }
    val openPicker: (SettingsPickerType, List<Pair<String, Any>>, (Any?) -> Unit) -> Unit = { type, options, onSelect ->
        selectorOptions.value = options
        onOptionSelected.value = onSelect
        showSelectorDialog.value = type
    }

    Box(
        Modifier
            .fillMaxHeight()
            .width(420.dp)
            .background(Brush.horizontalGradient(listOf(Color(0xF20A0A0A), Color(0xE6141414))))
    ) {
        Column(Modifier.fillMaxSize()) {
            Text(
                text = if (wizardIsVod.value != null) "Add Playlist" else settingsTitle(screen),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                fontFamily = appFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0x33000000))
                    .padding(start = 32.dp, top = 48.dp, end = 32.dp, bottom = 24.dp)
            )
            Box(Modifier.fillMaxSize().focusRequester(contentFocus).focusGroup()) {
                val wizardVod = wizardIsVod.value
                if (wizardVod != null) {
                    PlaylistWizard(wizardVod, scope) { wizardIsVod.value = null }
                } else key(screen) {
                    SettingsScreenContent(
                        screen, onClose, backStack, scope, authRepo, isLoggedIn, isP, wizardIsVod, openPicker
                    )
                }
            }
        }
        val pickerType = showSelectorDialog.value
        if (pickerType != null) {
            SelectorDialog(pickerType, selectorOptions.value, onOptionSelected, showSelectorDialog)
        }
    }
}

private fun settingsTitle(screen: SettingsScreen): String = when (screen) {
    SettingsScreen.Main -> "Settings"
    SettingsScreen.Login -> "Login"
    SettingsScreen.AccountInfo -> "Account"
    SettingsScreen.PlaylistList -> "TV Playlists"
    is SettingsScreen.PlaylistDetail -> screen.playlist.name
    is SettingsScreen.EditPlaylist -> "Edit Playlist"
    is SettingsScreen.HiddenChannelsList -> "Hidden Channels"
    is SettingsScreen.HiddenGroupsList -> "Hidden Groups"
    SettingsScreen.VodPlaylistList -> "VOD Playlists"
    is SettingsScreen.VodPlaylistDetail -> screen.playlist.name
    SettingsScreen.EpgList -> "EPG Sources"
    is SettingsScreen.EpgDetail -> screen.epgSource.name
    is SettingsScreen.EditEpg -> "Edit EPG"
    SettingsScreen.AddNewEpg -> "Add EPG"
    SettingsScreen.UpdateSettings -> "Update Settings"
    SettingsScreen.PlayerSettings -> "Player Settings"
}

/** The given row classes are compiled composable lambdas: hand them to the lazy list as such. */
@Suppress("UNCHECKED_CAST")
private fun rowContent(row: Function4<LazyItemScope, Int, Composer, Int, Unit>) =
    row as @Composable LazyItemScope.(Int) -> Unit

@Suppress("UNCHECKED_CAST")
private fun rowKey(key: (Any?) -> Any?) = key as (Int) -> Any

@Composable
private fun SettingsScreenContent(
    screen: SettingsScreen,
    onClose: () -> Unit,
    backStack: MutableState<List<SettingsScreen>>,
    scope: CoroutineScope,
    authRepo: AuthRepository,
    isLoggedIn: MutableState<Boolean>,
    isP: MutableState<Boolean>,
    wizardIsVod: MutableState<Boolean?>,
    openPicker: (SettingsPickerType, List<Pair<String, Any>>, (Any?) -> Unit) -> Unit
) {
    val context = LocalContext.current
    // Lists reload on every data change (an import, a background update, an unhide...).
    val dataVersion by PlaylistRepository.dataVersion.collectAsState()
    when (screen) {
        SettingsScreen.Main -> LazyColumn {
            item(content = smallSpacerItem1)
            item {
                SettingsMenuItem(if (isLoggedIn.value) "Account" else "Login", Icons.Filled.AccountCircle) {
                    if (isLoggedIn.value) SettingsPanelPush(backStack, SettingsScreen.AccountInfo)
                    else scope.launch { panelPushLogin(backStack) }
                }
            }
            item { SettingsMenuItem("TV Playlists", Icons.AutoMirrored.Filled.List) { SettingsPanelPush(backStack, SettingsScreen.PlaylistList) } }
            item { SettingsMenuItem("VOD Playlists", Icons.Filled.PlayArrow) { SettingsPanelPush(backStack, SettingsScreen.VodPlaylistList) } }
            item { SettingsMenuItem("EPG Sources", Icons.Filled.DateRange) { SettingsPanelPush(backStack, SettingsScreen.EpgList) } }
            item { SettingsMenuItem("Update Settings", Icons.Filled.Refresh) { SettingsPanelPush(backStack, SettingsScreen.UpdateSettings) } }
            item { SettingsMenuItem("Player Settings", Icons.Filled.Settings) { SettingsPanelPush(backStack, SettingsScreen.PlayerSettings) } }
            item(content = largeSpacerItem)
        }

        SettingsScreen.Login -> {
            val email = remember { mutableStateOf("") }
            val password = remember { mutableStateOf("") }
            val isLoading = remember { mutableStateOf(false) }
            val errorMessage = remember { mutableStateOf("") }
            SettingsForm {
                SettingsTextField("Email", email)
                SettingsTextField("Password", password, isPassword = true)
                if (errorMessage.value.isNotEmpty()) StatusText(errorMessage.value, isError = true)
                SettingsAsyncItem("Login", Icons.Filled.Lock, scope, isLoading) {
                    errorMessage.value = ""
                    submitLogin(authRepo, context, {
                        isLoggedIn.value = true
                        backStack.value = backStack.value.dropLast(1) + SettingsScreen.AccountInfo
                    }, email, password, isLoading, errorMessage)
                }
            }
        }

        SettingsScreen.AccountInfo -> SettingsForm {
            SettingsDoubleLineItem("Account", if (isLoggedIn.value) "Logged in" else "Not logged in") {}
            SettingsDoubleLineItem("Subscription", if (isP.value) "Premium" else "Free") {}
            SettingsAsyncItem("Logout", Icons.AutoMirrored.Filled.ExitToApp, scope) {
                settingsPanelLogout(authRepo, context, isLoggedIn, isP)
                SettingsPanelPop(onClose, backStack)
            }
        }

        SettingsScreen.PlaylistList -> {
            val playlists = remember { mutableStateOf<List<PlaylistMetadata>>(emptyList()) }
            LaunchedEffect(dataVersion) { playlists.value = PlaylistRepository.getSavedTvPlaylists(context) }
            val list = playlists.value
            LazyColumn {
                item(content = smallSpacerItem2)
                item { SettingsMenuItem("Add Playlist", Icons.Filled.Add) { wizardIsVod.value = false } }
                items(
                    count = list.size,
                    key = rowKey(SettingsItemKey2({ (it as PlaylistMetadata).id }, list)),
                    contentType = SettingsPanelPlaylistContentType(SettingsNullContentType1, list),
                    itemContent = rowContent(SettingsPanelPlaylistItem(list, backStack))
                )
            }
        }

        is SettingsScreen.PlaylistDetail -> {
            val pl = screen.playlist
            LazyColumn {
                item(content = smallSpacerItem3)
                item { SettingsAsyncItem("Update Playlist", Icons.Filled.Refresh, scope) { settingsPanelUpdatePlaylist(context, pl, onClose, backStack) } }
                item {
                    SettingsAsyncItem(if (pl.isEnabled) "Disable Playlist" else "Enable Playlist", Icons.Filled.Check, scope) {
                        togglePlaylistEnabledSuspend(pl, context, onClose, backStack)
                    }
                }
                item { SettingsMenuItem("Edit Playlist", Icons.Filled.Edit) { SettingsPanelPush(backStack, SettingsScreen.EditPlaylist(pl)) } }
                item { SettingsMenuItem("Hidden Channels", Icons.Filled.Info) { SettingsPanelPush(backStack, SettingsScreen.HiddenChannelsList(pl)) } }
                item { SettingsMenuItem("Hidden Groups", Icons.Filled.Info) { SettingsPanelPush(backStack, SettingsScreen.HiddenGroupsList(pl)) } }
                item { SettingsAsyncItem("Clear Data", Icons.Filled.Clear, scope) { clearPlaylistDataSuspend(context, pl, onClose, backStack) } }
                item { SettingsAsyncItem("Delete Playlist", Icons.Filled.Delete, scope) { deletePlaylistSuspend(context, pl, onClose, backStack) } }
            }
        }

        is SettingsScreen.EditPlaylist -> {
            val name = remember { mutableStateOf(screen.playlist.name) }
            val agent = remember { mutableStateOf(screen.playlist.userAgent ?: "") }
            SettingsForm {
                SettingsTextField("Name", name)
                SettingsTextField("User Agent", agent)
                SettingsAsyncItem("Save", Icons.Filled.Check, scope) {
                    savePlaylistDetails(context, screen, name.value, agent.value, backStack)
                }
            }
        }

        is SettingsScreen.HiddenChannelsList -> {
            val pl = screen.playlist
            val hiddenChannels = remember { mutableStateOf<List<EpgChannel>>(emptyList()) }
            LaunchedEffect(dataVersion) { hiddenChannels.value = PlaylistRepository.getHiddenChannels(context, pl.url, pl.isVod) }
            val list = hiddenChannels.value
            LazyColumn {
                item(content = smallSpacerItem9)
                if (list.isEmpty()) item(content = hiddenChannelsEmptyItem)
                items(
                    count = list.size,
                    key = rowKey(SettingsItemKey18({ (it as EpgChannel).id }, list)),
                    contentType = SettingsItemContentType19(SettingsNullContentType17, list),
                    itemContent = rowContent(SettingsPanelChannelItem(list, scope, context, pl, hiddenChannels))
                )
            }
        }

        is SettingsScreen.HiddenGroupsList -> {
            val pl = screen.playlist
            val hiddenGroups = remember { mutableStateOf<List<String>>(emptyList()) }
            LaunchedEffect(dataVersion) { hiddenGroups.value = PlaylistRepository.getHiddenGroups(context, pl.url) }
            val list = hiddenGroups.value
            LazyColumn {
                item(content = smallSpacerItem8)
                if (list.isEmpty()) item(content = hiddenGroupsEmptyItem)
                val content = SettingsItemContent16(list, scope, context, pl, hiddenGroups)
                items(
                    count = list.size,
                    key = rowKey(SettingsItemKey14({ it }, list)),
                    contentType = SettingsItemContentType15(SettingsNullContentType13, list)
                ) { content(this, it) }
            }
        }

        SettingsScreen.VodPlaylistList -> {
            val playlists = remember { mutableStateOf<List<PlaylistMetadata>>(emptyList()) }
            LaunchedEffect(dataVersion) { playlists.value = PlaylistRepository.getSavedVodPlaylists(context) }
            val list = playlists.value
            LazyColumn {
                item(content = smallSpacerItem4)
                item { SettingsMenuItem("Add VOD Playlist", Icons.Filled.Add) { wizardIsVod.value = true } }
                items(
                    count = list.size,
                    key = SettingsPanelChannelKey({ it.id }, list),
                    contentType = SettingsPanelChannelContentType(SettingsPanelNullKeyAlt, list),
                    itemContent = rowContent(SettingsPanelPlaylistItemAlt(list, backStack))
                )
            }
        }

        is SettingsScreen.VodPlaylistDetail -> {
            val pl = screen.playlist
            LazyColumn {
                item(content = smallSpacerItem5)
                item { SettingsAsyncItem("Update VOD", Icons.Filled.Refresh, scope) { updateVodPlaylistSuspend(context, pl, onClose, backStack) } }
                item {
                    SettingsAsyncItem(if (pl.isEnabled) "Disable VOD" else "Enable VOD", Icons.Filled.Check, scope) {
                        toggleVodEnabledSuspend(pl, context, onClose, backStack)
                    }
                }
                item { SettingsMenuItem("Edit Playlist", Icons.Filled.Edit) { SettingsPanelPush(backStack, SettingsScreen.EditPlaylist(pl)) } }
                item { SettingsMenuItem("Hidden Channels", Icons.Filled.Info) { SettingsPanelPush(backStack, SettingsScreen.HiddenChannelsList(pl)) } }
                item { SettingsMenuItem("Hidden Groups", Icons.Filled.Info) { SettingsPanelPush(backStack, SettingsScreen.HiddenGroupsList(pl)) } }
                item { SettingsAsyncItem("Clear Data", Icons.Filled.Clear, scope) { clearVodDataSuspend(context, pl, onClose, backStack) } }
                item { SettingsAsyncItem("Delete Playlist", Icons.Filled.Delete, scope) { deleteVodPlaylistSuspend(context, pl, onClose, backStack) } }
            }
        }

        SettingsScreen.EpgList -> {
            val sources = remember { mutableStateOf<List<EpgSourceMetadata>>(emptyList()) }
            LaunchedEffect(dataVersion) { sources.value = PlaylistRepository.getSavedEpgSources(context) }
            val list = sources.value
            LazyColumn {
                item(content = smallSpacerItem6)
                item { SettingsMenuItem("Add New EPG", Icons.Filled.Add) { SettingsPanelPush(backStack, SettingsScreen.AddNewEpg) } }
                val content = SettingsItemContent12(list, backStack)
                items(
                    count = list.size,
                    key = rowKey(SettingsItemKey10({ (it as EpgSourceMetadata).id }, list)),
                    contentType = SettingsItemContentType11(SettingsPanelNullKey, list)
                ) { content(this, it) }
            }
        }

        is SettingsScreen.EpgDetail -> {
            val ep = screen.epgSource
            LazyColumn {
                item(content = smallSpacerItem7)
                item { SettingsAsyncItem("Update EPG", Icons.Filled.Refresh, scope) { updateEpgSource(context, ep) } }
                item {
                    SettingsAsyncItem(if (ep.isEnabled) "Disable EPG" else "Enable EPG", Icons.Filled.Check, scope) {
                        toggleEpgSource(context, ep, onClose, backStack)
                    }
                }
                item { SettingsMenuItem("Edit EPG", Icons.Filled.Edit) { SettingsPanelPush(backStack, SettingsScreen.EditEpg(ep)) } }
                item { SettingsAsyncItem("Clear EPG Data", Icons.Filled.Clear, scope) { clearEpgSourceData(context, ep) } }
                item { SettingsAsyncItem("Delete EPG", Icons.Filled.Delete, scope) { deleteEpgSource(context, ep, onClose, backStack) } }
            }
        }

        is SettingsScreen.EditEpg -> {
            val name = remember { mutableStateOf(screen.epgSource.name) }
            SettingsForm {
                SettingsTextField("Name", name)
                SettingsAsyncItem("Save", Icons.Filled.Check, scope) { saveEpgDetails(context, screen, name.value, backStack) }
            }
        }

        SettingsScreen.AddNewEpg -> {
            val epgUrl = remember { mutableStateOf("") }
            val isError = remember { mutableStateOf(false) }
            val statusMessage = remember { mutableStateOf("") }
            val step = remember { mutableIntStateOf(0) }
            SettingsForm {
                when (step.intValue) {
                    0 -> {
                        SettingsTextField("EPG URL (XMLTV)", epgUrl)
                        SettingsAsyncItem("Download", Icons.AutoMirrored.Filled.ArrowForward, scope) {
                            step.intValue = 1
                            downloadEpg(context, epgUrl, isError, statusMessage, step)
                        }
                    }
                    1 -> LoadingRow("Downloading EPG...")
                    else -> {
                        StatusText(statusMessage.value, isError.value)
                        if (isError.value) SettingsMenuItem("Try Again", Icons.Filled.Refresh) { step.intValue = 0 }
                        SettingsMenuItem("Done", Icons.Filled.Check) { SettingsPanelPop(onClose, backStack) }
                    }
                }
            }
        }

        SettingsScreen.UpdateSettings -> {
            @Suppress("UNUSED_VARIABLE") val changed = SharedPreference.settingsChangeTrigger
            val hours = listOf(1, 3, 6, 12, 24, 48).map { "$it hours" to it }
            SettingsForm {
                SettingsToggleItem("Update playlists on boot", SharedPreference.getPlaylistUpdateOnBoot(isP.value)) {
                    SharedPreference.setPlaylistUpdateOnBoot(it)
                }
                SettingsDoubleLineItem("Playlist update interval", "${SharedPreference.getPlaylistUpdateIntervalHours()} hours") {
                    openPicker(SettingsPickerType.PLAYLIST_UPDATE_INTERVAL, hours) { SharedPreference.setPlaylistUpdateIntervalHours(it as Int) }
                }
                SettingsToggleItem("Update EPG on boot", SharedPreference.getEpgUpdateOnBoot(isP.value)) {
                    SharedPreference.setEpgUpdateOnBoot(it)
                }
                SettingsDoubleLineItem("EPG update interval", "${SharedPreference.getEpgUpdateIntervalHours()} hours") {
                    openPicker(SettingsPickerType.EPG_UPDATE_INTERVAL, hours) { SharedPreference.setEpgUpdateIntervalHours(it as Int) }
                }
            }
        }

        SettingsScreen.PlayerSettings -> {
            @Suppress("UNUSED_VARIABLE") val changed = SharedPreference.settingsChangeTrigger
            val prebuffer = listOf(500, 1000, 2000, 3000, 5000, 10000).map { "$it ms" to it }
            val autoHide = listOf(2000L, 3000L, 5000L, 10000L).map { "${it / 1000} seconds" to it }
            val resizeModes = listOf("Fit" to 0, "Fixed Width" to 1, "Fixed Height" to 2, "Fill" to 3, "Zoom" to 4)
            val languages = listOf(
                "English" to "en", "German" to "de", "French" to "fr", "Spanish" to "es",
                "Italian" to "it", "Portuguese" to "pt", "Turkish" to "tr", "Arabic" to "ar"
            )
            SettingsForm {
                SettingsDoubleLineItem("Prebuffer", "${SharedPreference.getPrebufferMs()} ms") {
                    openPicker(SettingsPickerType.PREBUFFER, prebuffer) { SharedPreference.savePrebufferMs(it as Int) }
                }
                SettingsDoubleLineItem("Auto-hide controls", "${SharedPreference.getAutoHideDuration() / 1000} seconds") {
                    openPicker(SettingsPickerType.AUTO_HIDE, autoHide) { SharedPreference.saveAutoHideDuration(it as Long) }
                }
                val mode = SharedPreference.getResizeMode()
                SettingsDoubleLineItem("Resize mode", resizeModes.firstOrNull { it.second == mode }?.first ?: "$mode") {
                    openPicker(SettingsPickerType.RESIZE_MODE, resizeModes) { SharedPreference.saveResizeMode(it as Int) }
                }
                val lang = SharedPreference.getPreferredAudioLanguage()
                SettingsDoubleLineItem("Preferred audio language", languages.firstOrNull { it.second == lang }?.first ?: lang) {
                    openPicker(SettingsPickerType.AUDIO_LANGUAGE, languages) { SharedPreference.savePreferredAudioLanguage(it as String) }
                }
            }
        }
    }
}

/**
 * The add-playlist wizard: step 0 form (type, URL, credentials, user agent), 1 download, 2 name and
 * EPG URL, 3 EPG download, 5 result. [onSuccess] gets the playlist URL when the wizard finishes.
 */
@Composable
private fun PlaylistWizard(isVodPlaylist: Boolean, scope: CoroutineScope, onSuccess: (String) -> Unit) {
    val context = LocalContext.current
    val urlText = remember { mutableStateOf("") }
    val userAgentText = remember { mutableStateOf("") }
    val isVod = remember { mutableStateOf(isVodPlaylist) }
    val playlistType = remember { mutableIntStateOf(0) }
    val usernameText = remember { mutableStateOf("") }
    val passwordText = remember { mutableStateOf("") }
    val macText = remember { mutableStateOf("") }
    val deviceIdText = remember { mutableStateOf("") }
    val deviceId2Text = remember { mutableStateOf("") }
    val serialNumberText = remember { mutableStateOf("") }
    val parsingResult = remember { mutableStateOf<PlaylistResult?>(null) }
    val playlistId = remember { mutableStateOf<Long?>(null) }
    val playlistNameText = remember { mutableStateOf("") }
    val epgUrlText = remember { mutableStateOf("") }
    val step = remember { mutableIntStateOf(0) }
    val statusMessage = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }

    SettingsForm {
        when (step.intValue) {
            0 -> {
                listOf("M3U Playlist", "Xtream Codes", "Stalker Portal").forEachIndexed { type, label ->
                    SettingsToggleItem(label, playlistType.intValue == type) { playlistType.intValue = type }
                }
                SettingsTextField(if (playlistType.intValue == 0) "Playlist URL" else "Server URL", urlText)
                if (playlistType.intValue == 1) {
                    SettingsTextField("Username", usernameText)
                    SettingsTextField("Password", passwordText, isPassword = true)
                }
                if (playlistType.intValue == 2) {
                    SettingsTextField("MAC Address", macText)
                    SettingsTextField("Device ID", deviceIdText)
                    SettingsTextField("Device ID 2", deviceId2Text)
                    SettingsTextField("Serial Number", serialNumberText)
                }
                SettingsTextField("User Agent (optional)", userAgentText)
                if (isError.value) StatusText(statusMessage.value, isError = true)
                SettingsAsyncItem("Next", Icons.AutoMirrored.Filled.ArrowForward, scope) {
                    isError.value = false
                    step.intValue = 1
                    runPlaylistDownload(
                        context, urlText, userAgentText, isVod, playlistType, usernameText, passwordText, macText,
                        deviceIdText, deviceId2Text, serialNumberText, parsingResult, playlistId, playlistNameText,
                        epgUrlText, step, statusMessage, isError
                    )
                }
            }
            1 -> LoadingRow("Downloading playlist...")
            2 -> {
                StatusText("${parsingResult.value?.count ?: 0} channels loaded", isError = false)
                SettingsTextField("Playlist Name", playlistNameText)
                SettingsTextField("EPG URL (optional)", epgUrlText)
                SettingsAsyncItem("Save", Icons.Filled.Check, scope) {
                    renamePlaylist(context, playlistId, playlistNameText)
                    if (epgUrlText.value.isBlank()) {
                        saveUrlAndNotifyAgain(onSuccess, urlText, isVod)
                    } else {
                        step.intValue = 3
                        downloadEpg(context, epgUrlText, isError, step, statusMessage)
                    }
                }
            }
            3 -> LoadingRow("Downloading EPG...")
            else -> {
                StatusText(if (isError.value) "EPG failed: ${statusMessage.value}" else "Playlist and EPG saved.", isError.value)
                SettingsMenuItem("Finish", Icons.Filled.Check) { saveUrlAndNotify(onSuccess, urlText, isVod) }
            }
        }
    }
}

/** The selector dialog: one [SelectorRowItem] per option; choosing one reports it and closes the dialog. */
@Composable
private fun SelectorDialog(
    type: SettingsPickerType,
    options: List<Pair<String, Any>>,
    onOptionSelected: MutableState<(Any?) -> Unit>,
    showSelectorDialog: MutableState<SettingsPickerType?>
) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(type) {
        withFrameNanos { }
        focus.requestFocus()
    }
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        Column(Modifier.width(320.dp).background(Color(0xFF1E1E1E)).padding(vertical = 16.dp)) {
            Text(
                type.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = appFontFamily,
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp)
            )
            LazyColumn(Modifier.focusRequester(focus).focusGroup()) {
                items(
                    count = options.size,
                    key = SelectorKey({ it.first }, options),
                    contentType = SelectorContentType(SelectorNullKey, options),
                    itemContent = rowContent(SelectorRowItem(options, onOptionSelected, showSelectorDialog))
                )
            }
        }
    }
}

@Composable
private fun SettingsForm(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) { content() }
}

/** A row whose suspend action runs through [settingsAsyncActionRun]; it waits while the action runs. */
@Composable
private fun SettingsAsyncItem(
    label: String,
    icon: ImageVector,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean> = remember { mutableStateOf(false) },
    onClick: suspend () -> Unit
) {
    SettingsMenuItem(if (isLoading.value) "Please wait..." else label, icon) {
        if (!isLoading.value) {
            isLoading.value = true
            scope.launch { settingsAsyncActionRun(onClick, isLoading) }
        }
    }
}

@Composable
private fun SettingsTextField(label: String, state: MutableState<String>, isPassword: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label, fontFamily = appFontFamily) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedLabelColor = Color.White, unfocusedLabelColor = Color.Gray,
            focusedBorderColor = Color.White, unfocusedBorderColor = Color.Gray
        ),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 4.dp)
    )
}

@Composable
private fun StatusText(text: String, isError: Boolean) {
    Text(
        text, color = if (isError) Color(0xFFFF6B6B) else Color.LightGray, fontSize = 13.sp, fontFamily = appFontFamily,
        modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp)
    )
}

@Composable
private fun LoadingRow(text: String) {
    Row(Modifier.padding(horizontal = 32.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        Spacer(Modifier.width(16.dp))
        Text(text, color = Color.White, fontSize = 14.sp, fontFamily = appFontFamily)
    }
}

/** A settings row with a main line and a grey second line, white while focused. */
@Composable
fun SettingsDoubleLineItem(mainText: String, subText: String, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (isFocused) Color.White else Color.Transparent)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 32.dp, vertical = 10.dp)
    ) {
        Text(
            mainText, color = if (isFocused) Color.Black else Color.White, fontSize = 14.sp, fontFamily = appFontFamily,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Text(
            subText, color = if (isFocused) Color.DarkGray else Color.Gray, fontSize = 11.sp, fontFamily = appFontFamily,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

/** A settings row with a switch; a click reports the opposite of [checked]. */
@Composable
fun SettingsToggleItem(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isFocused) Color.White else Color.Transparent)
            .toggleable(value = checked, interactionSource = interactionSource, indication = null, onValueChange = onCheckedChange)
            .padding(horizontal = 32.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title, color = if (isFocused) Color.Black else Color.White, fontSize = 14.sp, fontFamily = appFontFamily,
            modifier = Modifier.weight(1f)
        )
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** One option row of the selector dialog. */
@Composable
fun SelectorItem(label: String, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Text(
        label, color = if (isFocused) Color.Black else Color.White, fontSize = 14.sp, fontFamily = appFontFamily,
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isFocused) Color.White else Color.Transparent)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 32.dp, vertical = 12.dp)
    )
}
