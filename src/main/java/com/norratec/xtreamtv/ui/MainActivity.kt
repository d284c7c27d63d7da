/*
 * Runs the launcher's main screen, where focus on the Home, Live and Apps nav buttons switches
 * between three sections, each with its own slide animation. Home rows are built on a background
 * coroutine from preferences, installed apps and the system TV provider, then handed to
 * HomeChannelsAdapter on the main thread. The Compose views read mutableStateOf fields such as the
 * panel flags, tuner input and status, and channel requests, so setting those fields from View
 * code makes them recompose. Number keys pass through a shared flow into channel tuning. The
 * current section, the update data and the once-per-process update check live in the companion
 * object, so they outlast a recreated activity.
 */
package com.norratec.xtreamtv.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.view.updateLayoutParams
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.tvprovider.media.tv.TvContractCompat
import coil.load
import com.norratec.xtreamtv.R
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.PlaylistRepository
import com.norratec.xtreamtv.databinding.ActivityMainBinding
import com.norratec.xtreamtv.models.AppItemData
import com.norratec.xtreamtv.services.AppResolver
import com.norratec.xtreamtv.services.DefaultLauncherHelper
import com.norratec.xtreamtv.services.MyAccessibilityService
import com.norratec.xtreamtv.services.NotificationState
import com.norratec.xtreamtv.services.SharedPreference
import com.norratec.xtreamtv.services.TvNotificationListener
import com.norratec.xtreamtv.services.isAccessibilityServiceEnabled
import com.norratec.xtreamtv.utils.DataUpdateManager
import com.norratec.xtreamtv.utils.UpdateManager
import com.norratec.xtreamtv.utils.encodeChannelKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Declared at top level, so this tag is visible to the whole package and not just to this class.
 */
const val TAG = "MAIN_ACTIVITY"

/**
 * Implements View.OnClickListener so that one onClick method serves both the set-as-default button
 * and the settings button registered in onCreate.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var binding: ActivityMainBinding
    private lateinit var defaultLauncherHelper: DefaultLauncherHelper

    /**
     * Assigned in onCreate before scheduleUpdateCheck and handleUpdateIntent run, and both of them
     * call into it.
     */
    lateinit var updateManager: UpdateManager

    /**
     * Must be assigned in onCreate before onResume reads itemCount, or the lateinit access throws.
     */
    lateinit var homeChannelsAdapter: HomeChannelsAdapter
    var tuningJob: Job? = null

    /**
     * Requested at startup. Rows 3 and later (Watch Next and the selected TV channels) are only
     * built while this permission is granted.
     */
    private val permissionTvRead = "android.permission.READ_TV_LISTINGS"
    /**
     * Buffers up to 10 digits beyond the collector, so tryEmit from dispatchKeyEvent or
     * LiveSection does not suspend while a burst of key presses is being tuned.
     */
    private val tunerDigits = MutableSharedFlow<Int>(extraBufferCapacity = 10)
    /**
     * Read by both NumberTunerOverlay and LiveSection. Back clears it together with tunerStatus.
     */
    val tunerInput = mutableStateOf("")
    /**
     * Non-null only while a "not available" message is on screen. performTune resets it to null
     * after 3 seconds.
     */
    val tunerStatus = mutableStateOf<String?>(null)
    /**
     * A one-shot handoff to LiveSection. Clicks, the recents menu and tuning set it, and
     * LiveSection clears it through onConsumeRequest once it has acted on it.
     */
    private val channelRequest = mutableStateOf<EpgChannel?>(null)
    /**
     * Only showLiveSection sets this to true. The Home and Apps transitions set it back to false
     * before they animate.
     */
    private val isLiveSectionActive = mutableStateOf(false)

    // Dynamic state to track carousel animation direction
    private var lastFocusedRowId: String? = null
    /**
     * Starts at -1 so the first focused item never counts as a move to the left or right within a
     * row.
     */
    private var lastFocusedIndex: Int = -1

    // Manage Channels Panel
    private val showManageChannels = mutableStateOf(false)
    /**
     * Holds SharedPreference.homeContentVersion as it was at the last load. onResume and
     * showHomeSection compare against it to decide whether the rows are stale. It is -1 before any
     * load.
     */
    private var lastLoadedHomeVersion = -1L

    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the activity starts. The result is only logged, and onResume re-checks the launcher
     * status through updateDefaultLauncherUI.
     */
    private val defaultLauncherRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.d(TAG, "ActivityResult $result")
        }

    companion object {
        /**
         * The three section constants are ordered 0, 1, 2, and the show*Section methods compare
         * them to pick the slide direction.
         */
        private const val SECTION_HOME = 0
        private const val SECTION_LIVE = 1
        private const val SECTION_APPS = 2
        /**
         * Static, so it outlives a recreated activity. onCreate reads it to restore the last
         * section, and animateSectionTransition updates it only after its exit delay.
         */
        private var currentSection = SECTION_HOME

        /**
         * Not read or written anywhere in this class. updateVersion and updateUrl are set by
         * sendUpdateNotification and read by handleUpdateIntent.
         */
        var isUpdateAvailable = false
        var updateVersion: String? = null
        var updateUrl: String? = null
        /**
         * Set before the network callback is registered, so a recreated activity in the same
         * process never schedules a second check.
         */
        private var hasCheckedForUpdate = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the View Binding
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before anything reads preferences: the adapter callbacks, loadHomeContent, the
        // panels and the section restore below.
        SharedPreference.init(this)

        defaultLauncherHelper = DefaultLauncherHelper(this)
        updateManager = UpdateManager(this)

        // Setup All Apps Vertical Grid
        val allAppsAdapter = AppsAdapter(
            textSizeSp = 12f,
            onOrderChanged = { newOrderList ->
                SharedPreference.saveAllAppsOrder(newOrderList)
            }
        )
        binding.appsVerticalRv.apply {
            adapter = allAppsAdapter
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Spacing is 12dp scaled to pixels. At density 2 it is 24px, so column 0 gets
                    // left 0 and right 24, column 1 gets left 6 and right 18, and column 3 gets
                    // left 18 and right 6.
                    val spanCount = 4
                    val spacing = 12 * resources.displayMetrics.density
                    val position = parent.getChildAdapterPosition(view)
                    val column = position % spanCount
                    outRect.left = (spacing * column / spanCount).toInt()
                    outRect.right = (spacing * (spanCount - column) / spanCount).toInt()
                    // Only items after the first row of 4 (position 4 onward) get top spacing, so
                    // the first row sits flush with the top of the grid.
                    outRect.top = (if (position >= spanCount) spacing else 0f).toInt()
                }
            })
            // FOCUS_AFTER_DESCENDANTS lets an app tile take focus first, and the grid itself takes
            // focus only when no child can.
            isFocusable = true; isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // The long click passes the real favorite state and isVerticalList = true, so Move in the
        // menu reorders this grid and not the home row.
        allAppsAdapter.setOnItemClickListener { openApp(it) }
        allAppsAdapter.setOnItemLongClickListener { view, app ->
            val isFavorite = SharedPreference.isFavorite(app.id)
            showContextMenu(view, app, isFavorite,true); true
        }

        // App Favorites and List
        homeChannelsAdapter = HomeChannelsAdapter(
            context = this,
            onProgramClick = { handleHomeItemClick(it) },
            onProgramLongClick = { view, item -> handleHomeItemLongClick(view, item) },
            onProgramFocus = { program, rowId, index ->
                updateCarousel(program, rowId, index)
            },
            onAppOrderChange = { newOrder ->
                SharedPreference.saveFavoriteApps(newOrder)
            },
            onRowOrderChange = { newOrderIds ->
                SharedPreference.saveHomeRowOrder(newOrderIds)
            },
            onManageChannelsClick = {
                showManageChannels.value = true
            }
        )

        binding.homeChannelsRv.apply {
            adapter = homeChannelsAdapter
            // A change animation is turned off so that rows refreshed by submitList update in
            // place instead of cross-fading.
            val rowAnimator = DefaultItemAnimator()
            // Disable change animations
            rowAnimator.supportsChangeAnimations = false
            itemAnimator = rowAnimator
            // The low edge with zero offsets keeps the focused row against the start of the grid
            // while scrolling, instead of at another point in the window.
            setWindowAlignment(VerticalGridView.WINDOW_ALIGN_LOW_EDGE)
            setWindowAlignmentOffsetPercent(0f)
            setItemAlignmentOffsetPercent(0f)
            setWindowAlignmentOffset(0)
        }

        binding.manageChannelsOverlay.apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, so the panels
            // do not outlive the activity.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Each panel is drawn only while its flag is true. Dismissing or Back sets the
                // flag to false, which removes the panel from the composition.
                if (showManageChannels.value) {
                    ManageChannelsPanel(
                        onDismiss = { showManageChannels.value = false },
                        onChannelsUpdated = {
                            // Reload home screen
                            loadHomeContent()
                        }
                    )
                }

                if (showNotificationsDrawer.value) {
                    NotificationDrawerDialog(
                        onDismiss = { showNotificationsDrawer.value = false }
                    )
                }

                // Add Favorite App Panel
                if (showAddFavoriteAppPanel.value) {
                    // Runs during composition: it lists installed apps in saved order, then drops
                    // apps that are already favorites and the Add placeholder so that they cannot
                    // be picked again.
                    val allApps = getFilteredAppList()
                    val currentFavorites = SharedPreference.loadFavoriteApps()
                    val available = allApps.filter { 
                        !currentFavorites.contains(it.id) && !it.isAddToFavoritesItem
                    }

                    AddFavoriteAppPanel(
                        availableApps = available,
                        onDismiss = { showAddFavoriteAppPanel.value = false },
                        onAppSelected = { app ->
                            SharedPreference.addToFavorites(app)
                            showAddFavoriteAppPanel.value = false
                            loadHomeContent() // Refresh favorites row
                            Toast.makeText(this@MainActivity, "${app.displayName} added to Favorites", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        }

        // Observe unread count
        lifecycleScope.launch {
            // Runs in lifecycleScope, so the badge follows the notification list until the
            // activity is destroyed, including while it is stopped.
            NotificationState.notifications.collect { notes ->
                updateNotificationBadge(notes.size)
            }
        }

        // Setup Notification Trigger
        binding.notificationsContainer.setOnClickListener {
            // The drawer opens only when the listener has notification access. Otherwise the user
            // is sent to the system settings screen.
            if (hasNotificationAccess()) {
                showNotificationsDrawer.value = true
            } else {
                promptNotificationAccess()
            }
        }

        // Hide the badge without notification access
        if (!hasNotificationAccess()) {
             // Hidden when access is missing at startup. Later emissions from NotificationState
             // can still show it through updateNotificationBadge.
             binding.notificationsBadge.visibility = View.GONE
        }

        // Register Click Listener
        binding.setAsDefault.setOnClickListener(this)
        // Both buttons are routed to onClick, which tells them apart by view id.
        binding.settings.setOnClickListener(this)

        // Nav View focus to the buttons to hide the program carousel

        binding.homeButton.setOnFocusChangeListener { _, isFocused -> if (isFocused) { hideCarousel(); if (currentSection != SECTION_HOME) showHomeSection(onBoot = false) } }

        binding.liveButton.setOnFocusChangeListener { _, isFocused ->
            if (isFocused) {
                hideCarousel()
                if (currentSection != SECTION_LIVE) showLiveSection()
            }
        }

        binding.appsButton.setOnFocusChangeListener { _, isFocused ->
            if (isFocused) {
                hideCarousel()
                if (currentSection != SECTION_APPS) showAppsSection()
            }
        }

        // Setup View
        setupTunerLogic()
        setupCarouselHideLogic()

        // Each Back press closes one layer, checked in the order add-favorite panel, notifications
        // drawer, manage channels, then tuner state. With nothing open the callback still consumes
        // the press, so Back does not finish this activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (showAddFavoriteAppPanel.value) { showAddFavoriteAppPanel.value = false; return }
                if (showNotificationsDrawer.value) { showNotificationsDrawer.value = false; return }
                if (showManageChannels.value) { showManageChannels.value = false; return }
                if (tunerInput.value.isNotEmpty() || tunerStatus.value != null) {
                    tunerInput.value = ""; tunerStatus.value = null; return
                }
            }
        })


        // Inject Our Compose Views into the empty XML containers
        val composeLayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Inject the Live EPG screen to the liveSection
        val liveSectionComposeView = ComposeView(this).apply {
            // LiveSection gets isVisible from isLiveSectionActive, so it knows when Live is the
            // active section even while its container is still fading.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LiveSection(
                    isVisible = isLiveSectionActive.value,
                    channelRequest = channelRequest.value,
                    onConsumeRequest = { channelRequest.value = null },
                    onKeyDown = { digit -> tunerDigits.tryEmit(digit) },
                    tunerInput = tunerInput.value,
                    tunerStatus = tunerStatus.value,
                    // Fullscreen reaches up over the nav bar; the rest of the section stays below it.
                    onFullscreenChange = { isFullscreen ->
                        binding.liveSection.updateLayoutParams<ConstraintLayout.LayoutParams> {
                            // In fullscreen the live container is pinned to the parent top, which
                            // covers the nav bar. Otherwise it hangs below home_button. Only one
                            // of the two top constraints is set at any time.
                            topToTop = if (isFullscreen) ConstraintLayout.LayoutParams.PARENT_ID else ConstraintLayout.LayoutParams.UNSET
                            topToBottom = if (isFullscreen) ConstraintLayout.LayoutParams.UNSET else R.id.home_button
                        }
                    },
                    onBackPressed = {
                        binding.liveButton.requestFocus()
                    },
                )
            }
        }
        // The live UI is added as a child of the XML liveSection container, so the visibility and
        // translation changes in the section transitions apply to it.
        binding.liveSection.addView(liveSectionComposeView)

        // Inject Overlay
        val tunerOverlayView = ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                NumberTunerOverlay(
                    input = tunerInput.value,
                    status = tunerStatus.value,
                )
            }
        }
        // addContentView stacks the tuner overlay above the whole layout, so digits and status
        // show over every section.
        addContentView(tunerOverlayView, composeLayoutParams)

        // Runs before the section restore, so the set-as-default button and the accessibility hint
        // show the current status on the first frame.
        updateDefaultLauncherUI()
        DataUpdateManager.checkAndRunUpdates(this)

        // Check Read programs permission
        if (checkSelfPermission(permissionTvRead) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            requestPermissions(arrayOf(permissionTvRead), 1001)
        }

        // --- App Restart State Restoration ---
        // If the activity is restarting and had a non-Home section focused, restore it.
        when (currentSection) {
            // Passing onBoot = true on a normal start skips the version check. The home rows are
            // then loaded by onResume, because the adapter is still empty at that point.
            SECTION_LIVE -> { showLiveSection() }
            SECTION_APPS -> { showAppsSection() }
            else -> { showHomeSection(true) }
        }

        // Check for updates once the network is available
        scheduleUpdateCheck()

        // Handle deep link from update notification
        handleUpdateIntent(intent)
    }

    /**
     * Fetches dynamic home content.
     */
    fun loadHomeContent() {
        // The version is recorded before the coroutine starts, so a change that bumps the version
        // during the load still counts as stale on the next onResume or return to Home.
        lastLoadedHomeVersion = SharedPreference.homeContentVersion
        lifecycleScope.launch(Dispatchers.IO) {

            // ------------------------------------------------------------------
            // ROW 1 : Recently Watched Channels
            // ------------------------------------------------------------------
            val homeChannels = mutableListOf<HomeChannel>()

            // Each recent entry holds a playlist URL and a channel key. Entries whose channel can
            // no longer be found are dropped by mapNotNull.
            val recentChannels = SharedPreference.getRecentChannels()

            if (recentChannels.isNotEmpty()) {
                val programs = recentChannels.mapNotNull { recent ->
                    val epgChannel = PlaylistRepository.findChannelByKey(
                        context = this@MainActivity,
                        playlistUrl = recent.playlistUrl,
                        channelKey = recent.channelKey
                    )

                    // The channel number is stored in intentUri and the EpgChannel itself in
                    // extraData. Clicks and the carousel read extraData, not the URI.
                    epgChannel?.let {
                        HomeProgram(
                            id = it.id.toString(),
                            title = it.name,
                            posterArtUri = it.logoUrl,
                            intentUri = it.number,
                            type = HomeProgram.TYPE_RECENT,
                            extraData = it
                        )
                    }
                }

                if (programs.isNotEmpty()) {
                    homeChannels.add(
                        HomeChannel(
                            id = "recents",
                            displayName = "Recently Watched Channels",
                            programs = programs
                        )
                    )
                }
            }

            // ------------------------------------------------------------------
            // ROW 2 : Favorite Apps
            // ------------------------------------------------------------------
            val favoriteIds = SharedPreference.loadFavoriteApps()
            // Keyed by app id, so favorites come out in their saved order, and ids of apps that
            // are no longer installed produce no tile.
            val allApps = getFilteredAppList()
                .associateBy { it.id }
            val favoritePrograms = mutableListOf<HomeProgram>()
            favoriteIds.forEach { favId ->
                allApps[favId]?.let { app ->
                    favoritePrograms.add(
                        HomeProgram(
                            id = app.id,
                            title = app.displayName,
                            posterArtUri = null,
                            intentUri = app.launchIntentUriLeanback
                                ?: app.launchIntentUriDefault,
                            type = HomeProgram.TYPE_APP, // App
                            extraData = app
                        )
                    )
                }
            }
            // Add "Add to Favorites" item
            val addToFavoritesApp = AppItemData.createAddToFavoritesItem()
            // The Add placeholder is always appended last, after the real favorites.
            favoritePrograms.add(
                HomeProgram(
                    id = addToFavoritesApp.id,
                    title = addToFavoritesApp.displayName,
                    posterArtUri = null,
                    intentUri = null,
                    type = HomeProgram.TYPE_APP,
                    extraData = addToFavoritesApp
                )
            )

            // Always true, because the Add item is appended whatever the favorite list holds, so
            // the Favorite Apps row is always present.
            if (favoritePrograms.isNotEmpty()) {
                homeChannels.add(
                    HomeChannel(
                        id = "fav_apps",
                        displayName = "Favorite Apps",
                        programs = favoritePrograms
                    )
                )
            }

            // ------------------------------------------------------------------
            // ROW 3+ : System Content (Watch Next & TV Channels)
            // ------------------------------------------------------------------
            if (checkSelfPermission(permissionTvRead) == PackageManager.PERMISSION_GRANTED) {
                // Fetch Watch Next
                fetchWatchNextChannel()?.let { homeChannels.add(it) }

                // Fetch Custom TV Listings
                homeChannels.addAll(fetchTvListings())
            }

            // Apply saved home row order
            val savedRowOrder = SharedPreference.loadHomeRowOrder()
            // Rows missing from the saved order have a null key. sortBy puts nulls first and keeps
            // equal keys in their original order. With saved ["fav_apps","recents"] and rows
            // recents, fav_apps, watch_next, the result is watch_next, fav_apps, recents.
            if (savedRowOrder.isNotEmpty()) {
                val orderMap = savedRowOrder.withIndex().associate { (idx, id) -> id to idx }
                if (homeChannels.size > 1) {
                    homeChannels.sortBy { orderMap[it.id] }
                }
            }

            // submitList runs on the main thread, after all provider and preference reads are done
            // on IO.
            withContext(Dispatchers.Main) {
                homeChannelsAdapter.submitList(homeChannels)
            }
        }
    }

    /**
     * 1. FETCHES THE "CONTINUE WATCHING" ROW
     */
    private fun fetchWatchNextChannel(): HomeChannel? {
        // Returns null when the provider has no rows or the query fails, so loadHomeContent skips
        // the Continue Watching row.
        val items = mutableListOf<HomeProgram>()
        try {
            val uri = TvContractCompat.WatchNextPrograms.CONTENT_URI
            val projection = arrayOf(
                TvContractCompat.WatchNextPrograms._ID,
                TvContractCompat.WatchNextPrograms.COLUMN_TITLE,
                TvContractCompat.WatchNextPrograms.COLUMN_POSTER_ART_URI,
                TvContractCompat.WatchNextPrograms.COLUMN_INTENT_URI,
                TvContractCompat.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION,
                TvContractCompat.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
                TvContractCompat.Channels.COLUMN_PACKAGE_NAME
            )

            // Sorted by last engagement time, newest first. use closes the cursor even if building
            // a row throws.
            contentResolver.query(uri, projection, null, null, "${TvContractCompat.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS} DESC")?.use { cursor ->
                val idIdx = cursor.getColumnIndex(TvContractCompat.WatchNextPrograms._ID)
                val titleIdx = cursor.getColumnIndex(TvContractCompat.WatchNextPrograms.COLUMN_TITLE)
                val posterIdx = cursor.getColumnIndex(TvContractCompat.WatchNextPrograms.COLUMN_POSTER_ART_URI)
                val intentIdx = cursor.getColumnIndex(TvContractCompat.WatchNextPrograms.COLUMN_INTENT_URI)
                val descIdx = cursor.getColumnIndex(TvContractCompat.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION)
                val pkgIdx = cursor.getColumnIndex(TvContractCompat.Channels.COLUMN_PACKAGE_NAME)

                while (cursor.moveToNext()) {
                    // Use the specific package name if available
                    val rawPackageName = if (pkgIdx != -1) cursor.getString(pkgIdx) else null

                    val displayPackageName = if (!rawPackageName.isNullOrEmpty()) {
                        try {
                            // Resolves the owning package to its app label. A package that cannot
                            // be resolved falls back to an empty label, and the short description
                            // is used instead.
                            val info = packageManager.getApplicationInfo(rawPackageName, 0)
                            packageManager.getApplicationLabel(info).toString()
                        } catch (e: Exception) {
                            "" // App not installed or not accessible
                        }
                    } else {
                        ""
                    }

                    val rawTitle = if (titleIdx >= 0) cursor.getString(titleIdx) ?: "" else ""

                    items.add(
                        HomeProgram(
                            cursor.getLong(idIdx).toString(),
                            rawTitle,
                            if (posterIdx >= 0) cursor.getString(posterIdx) else null,
                            if (intentIdx >= 0) cursor.getString(intentIdx) else null,
                            type = HomeProgram.TYPE_PREVIEW, // Movie/Watch Next
                            // App label as description, falling back to the short description
                            description = if (displayPackageName.isNotEmpty()) displayPackageName
                                else if (descIdx >= 0) cursor.getString(descIdx) else null
                        )
                    )
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        // The id "watch_next" is the key that the saved home row order uses for this row.
        return if (items.isNotEmpty()) HomeChannel("watch_next", "Continue Watching", items) else null
    }

    /**
     * FETCHES TV CHANNELS
     */
    private fun fetchTvListings(): List<HomeChannel> {
        val justChannels = mutableListOf<HomeChannel>()
        
        // 1. Load the selected system channel ids
        val selectedChannelIds = SharedPreference.getSelectedChannelIds()
        // With no channels selected in preferences, the provider is never queried.
        if (selectedChannelIds.isEmpty()) return emptyList()

        try {
            // The query fetches every channel with all columns and then keeps only ids found in
            // the selected set. The set stores ids as strings, so each id is converted before the
            // lookup.
            contentResolver.query(TvContractCompat.Channels.CONTENT_URI, null, null, null, null)?.use { cursor ->
                val idIdx = cursor.getColumnIndex(TvContractCompat.Channels._ID)
                val nameIdx = cursor.getColumnIndex(TvContractCompat.Channels.COLUMN_DISPLAY_NAME)
                val appPkgIdx = cursor.getColumnIndex(TvContractCompat.Channels.COLUMN_PACKAGE_NAME)

                while (cursor.moveToNext()) {
                    val channelId = cursor.getLong(idIdx)
                    
                    // Check if channel is selected
                    if (!selectedChannelIds.contains(channelId.toString())) continue

                    // 2. Build Display Name
                    val channelName = cursor.getString(nameIdx) ?: "Unknown"
                    var appLabel: String = ""
                    val appPackage = if (appPkgIdx != -1) cursor.getString(appPkgIdx) else null

                    if (!appPackage.isNullOrEmpty()) {
                        try {
                            val ai = packageManager.getApplicationInfo(appPackage, 0)
                            appLabel = packageManager.getApplicationLabel(ai).toString()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    
                    // Format: "AppName : ChannelName"
                    val displayName = if (appLabel.isNotEmpty() && appLabel != channelName) {
                         "$appLabel : $channelName"
                    } else {
                        channelName
                    }

                    // 3. Fetch Programs for this channel
                    val programs = fetchProgramsForChannel(channelId)

                    // A selected channel with no preview programs gets no row.
                    if (programs.isNotEmpty()) {
                        justChannels.add(HomeChannel(channelId.toString(), displayName, programs))
                    }
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        return justChannels
    }

    /**
     * FETCHES PROGRAMS FOR A SPECIFIC CHANNEL ID
     */
    private fun fetchProgramsForChannel(channelId: Long): List<HomeProgram> {
        val programList = mutableListOf<HomeProgram>()
        try {
            // Builds the preview-programs URI scoped to this one channel id, so only that
            // channel's programs come back.
            val programUri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId)
            val progProjection = arrayOf(
                TvContractCompat.PreviewPrograms._ID,
                TvContractCompat.PreviewPrograms.COLUMN_TITLE,
                TvContractCompat.PreviewPrograms.COLUMN_POSTER_ART_URI,
                TvContractCompat.PreviewPrograms.COLUMN_INTENT_URI,
                TvContractCompat.PreviewPrograms.COLUMN_SHORT_DESCRIPTION,
                TvContractCompat.PreviewPrograms.COLUMN_START_TIME_UTC_MILLIS,
                TvContractCompat.PreviewPrograms.COLUMN_END_TIME_UTC_MILLIS
            )

            contentResolver.query(programUri, progProjection, null, null, null)?.use { progCursor ->
                val pIdIdx = progCursor.getColumnIndex(TvContractCompat.PreviewPrograms._ID)
                val pTitleIdx = progCursor.getColumnIndex(TvContractCompat.PreviewPrograms.COLUMN_TITLE)
                val pPosterIdx = progCursor.getColumnIndex(TvContractCompat.PreviewPrograms.COLUMN_POSTER_ART_URI)
                val pIntentIdx = progCursor.getColumnIndex(TvContractCompat.PreviewPrograms.COLUMN_INTENT_URI)
                val pDescIdx = progCursor.getColumnIndex(TvContractCompat.PreviewPrograms.COLUMN_SHORT_DESCRIPTION)
                val pStartIdx = progCursor.getColumnIndex(TvContractCompat.PreviewPrograms.COLUMN_START_TIME_UTC_MILLIS)
                val pEndIdx = progCursor.getColumnIndex(TvContractCompat.PreviewPrograms.COLUMN_END_TIME_UTC_MILLIS)

                while (progCursor.moveToNext()) {
                    programList.add(
                        HomeProgram(
                            id = progCursor.getLong(pIdIdx).toString(),
                            title = if (pTitleIdx >= 0) progCursor.getString(pTitleIdx) ?: "" else "",
                            posterArtUri = if (pPosterIdx >= 0) progCursor.getString(pPosterIdx) else null,
                            intentUri = if (pIntentIdx >= 0) progCursor.getString(pIntentIdx) else null,
                            type = HomeProgram.TYPE_PREVIEW, // Movie
                            startTime = if (pStartIdx >= 0) progCursor.getLong(pStartIdx) else 0L,
                            endTime = if (pEndIdx >= 0) progCursor.getLong(pEndIdx) else 0L,
                            description = if (pDescIdx >= 0) progCursor.getString(pDescIdx) else null
                        )
                    )
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        return programList
    }

    // --- Handling Clicks ---
    private fun handleHomeItemClick(program: HomeProgram) {
        when (program.type) {
            // The Add placeholder opens the picker panel instead of launching anything. Any other
            // app launches through openApp.
            HomeProgram.TYPE_APP -> { // App
                val app = program.extraData as? AppItemData
                if (app != null) {
                    if (app.isAddToFavoritesItem) {
                        showAddFavoriteAppPanel.value = true
                    } else {
                        openApp(app)
                    }
                }
            }
            HomeProgram.TYPE_RECENT -> { // Live Channel (Recents)
                val channel = program.extraData as? EpgChannel
                if (channel != null) {
                    // Focusing the Live button triggers its focus listener and so showLiveSection.
                    // channelRequest is then set so LiveSection can tune once it reads the value.
                    if (currentSection != SECTION_LIVE) {
                        binding.liveButton.requestFocus()
                    }
                    channelRequest.value = channel
                }
            }
            HomeProgram.TYPE_PREVIEW -> { // Movie (System Provider)
                try {
                    if (!program.intentUri.isNullOrEmpty()) {
                        // URI_INTENT_SCHEME parses the provider's intent: URI form. A parse
                        // failure or a missing activity shows the "Cannot open content" toast.
                        val intent = Intent.parseUri(program.intentUri, Intent.URI_INTENT_SCHEME)
                        startActivity(intent)
                    } else {
                        Toast.makeText(this, "Content not playable", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Cannot open content", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns true only when a menu was shown, so long presses on the Add placeholder or on
     * preview programs go on to default handling.
     */
    private fun handleHomeItemLongClick(view: View, program: HomeProgram): Boolean {
        when (program.type) {
            HomeProgram.TYPE_APP -> { // App
                val app = program.extraData as? AppItemData
                if (app != null && !app.isAddToFavoritesItem) {
                    showContextMenu(view, app, true, isVerticalList = false)
                    return true
                }
            }
            HomeProgram.TYPE_RECENT -> { // Live Channel (Recents)
                val channel = program.extraData as? EpgChannel
                if (channel != null) {
                    showRecentChannelContextMenu(view, channel)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Updates the Program Carousel with Animation
     */
    private fun updateCarousel(program: HomeProgram, rowId: String, index: Int) {
        // Focus updates that arrive while another section is active are ignored, so the carousel
        // only reflects Home rows.
        if (currentSection != SECTION_HOME) return

        // Ignore apps for the carousel display
        if (program.type == HomeProgram.TYPE_APP) {
            hideCarousel()
            return
        }

        // 1. Determine Animation Direction
        var direction = 0f // 0 means no horizontal pop (e.g., jumping between different rows)
        // Within the same row, moving from index 3 to 4 gives +50, so views start 50px to the
        // right and slide left. Moving from 4 to 3 gives -50. A row change gives 0, which is a
        // plain fade.
        if (rowId == lastFocusedRowId) {
            if (index > lastFocusedIndex) direction = 50f
            else if (index < lastFocusedIndex) direction = -50f
        }
        lastFocusedRowId = rowId
        lastFocusedIndex = index

        // Ensure carousel is visible and cancel any pending hide animations
        binding.programCarousel.animate().cancel()
        binding.programCarousel.visibility = View.VISIBLE
        binding.programCarousel.alpha = 1f
        binding.programCarousel.translationX = 0f

        // 2. Resolve live EPG data if type == Live and data exist
        var displayTitle = program.title
        var displayDesc = program.description
        var displayStart = program.startTime
        var displayEnd = program.endTime
        var displayPoster = program.posterArtUri

        if (program.type == HomeProgram.TYPE_RECENT && program.extraData is EpgChannel) {
            val channel = program.extraData
            // Check if a program of this channel is airing right now
            val nowMillis = System.currentTimeMillis()

            // The range is half-open: a program ending at exactly now is not airing, and one
            // starting at now is. The first match in list order wins.
            val airingProgram = channel.programs.firstOrNull { prog ->
                nowMillis in prog.startTime until prog.endTime
            }

            if (airingProgram != null) {
                displayTitle = airingProgram.title
                displayDesc = airingProgram.description
                displayStart = airingProgram.startTime
                displayEnd = airingProgram.endTime

                if (!airingProgram.logoUrl.isNullOrEmpty()) {
                    displayPoster = airingProgram.logoUrl
                }
            } else {
                // Show this when there is no current program airing
                displayDesc = "Live Stream"
                // Zero start and end times make the block below hide the time views, so a channel
                // with nothing airing shows only "Live Stream".
                displayStart = 0L
                displayEnd = 0L
            }
        }

        // 3. Apply Text Data
        binding.carouselTitle.text = displayTitle
        binding.carouselDesc.text = displayDesc ?: ""

        val imageView = binding.carouselImage
        // Coil loads the poster with a crossfade. A null poster is passed through unchanged.
        imageView.load(displayPoster) {
            crossfade(true)
        }

        //If the Program has start and end time of regular programs
        if (displayStart > 0 && displayEnd > 0) {
            val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
            val startStr = timeFormat.format(Date(displayStart))
            val endStr = timeFormat.format(Date(displayEnd))

            // Integer division truncates. With an end time of 10:30 and a current time of 10:05:30
            // the result is 24, shown as "24m left". Programs already past their end show 0.
            val minsLeft = ((displayEnd - System.currentTimeMillis()) / (1000 * 60)).coerceAtLeast(0)

            binding.carouselRemaining.text = "${minsLeft}m left"
            binding.carouselRemaining.visibility = View.VISIBLE

            binding.carouselTime.text = "$startStr - $endStr"
            binding.carouselTime.visibility = View.VISIBLE
            binding.carouselTimeSeparator.visibility = View.VISIBLE
        } else {
            // Without start and end time the time views are hidden
            binding.carouselRemaining.visibility = View.GONE
            binding.carouselTime.visibility = View.GONE
            binding.carouselTimeSeparator.visibility = View.GONE
        }

        // 4. Trigger the Animations!
        val views = mutableListOf<View>(
            binding.carouselTitle,
            binding.carouselDesc,
            binding.carouselImage
        )
        // The time views join the slide-in only when they are visible, matching the same condition
        // as above.
        if (displayStart > 0 && displayEnd > 0) {
            views.add(binding.carouselTime)
            views.add(binding.carouselTimeSeparator)
            views.add(binding.carouselRemaining)
        }

        views.forEach {
            // Each view starts transparent at the offset and animates back to alpha 1 and
            // translation 0 over 300ms. Cancelling first stops a half-finished animation from the
            // previous focus.
            it.animate().cancel()
            it.alpha = 0f
            it.translationX = direction
            // Animate smoothly back to center
            it.animate().alpha(1f).translationX(0f).setDuration(300).setStartDelay(0).start()
        }
    }


    private fun scheduleUpdateCheck() {
        // The flag lives in the companion object, so this guard holds across activity instances
        // for the life of the process.
        if (hasCheckedForUpdate) {
            return  // Only check for updates once per process
        }

        hasCheckedForUpdate = true

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // Stored in a field so onDestroy can unregister it if the activity goes away before any
        // network appears.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Unregister immediately to avoid multiple calls
                try { cm.unregisterNetworkCallback(this) } catch (_: Exception) {}
                networkCallback = null

                // Now network is confirmed - run check
                lifecycleScope.launch {
                    // Waits 2 seconds after the network appears before checking. lifecycleScope
                    // cancels the wait if the activity is destroyed first.
                    delay(2000)
                    updateManager.checkAndShowDialog(force = false, autoDownload = true)
                }
            }

            override fun onUnavailable() {
                try { cm.unregisterNetworkCallback(this) } catch (_: Exception) {}
                networkCallback = null
            }
        }

        // The non-null assertion is fine here because networkCallback was assigned just above.
        cm.registerNetworkCallback(request, networkCallback!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister the network callback if it is still registered
        networkCallback?.let {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                cm.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                // Ignore any error here - activity is closing anyway
            }
            networkCallback = null
        }
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Hides the program carousel whenever focus moves outside the home channels list.
     */
    private fun setupCarouselHideLogic() {
        // Watches focus across the whole window. A null newFocus (focus cleared) leaves the
        // carousel as it is.
        binding.root.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus != null) {
                // If focus is NOT anywhere inside the homeChannelsRv, hide the carousel
                if (!isViewDescendantOf(newFocus, binding.homeChannelsRv)) {
                    hideCarousel()
                }
            }
        }
    }

    /**
     * Helper to check if a focused view is inside a given container
     */
    private fun isViewDescendantOf(view: View, parent: View): Boolean {
        // The walk starts at the view's parent, so a view is not treated as its own descendant. It
        // stops at the first parent that is not a View, which is the top of the view hierarchy.
        var current: ViewParent? = view.parent
        while (current != null) {
            if (current == parent) return true
            if (current !is View) break
            current = current.parent
        }
        return false
    }

    /**
     * Hides the Program Carousel from the screen smoothly
     */
    private fun hideCarousel() {
        // Only animate if it's actually visible
        if (binding.programCarousel.visibility == View.VISIBLE) {
            // Fades out over 300ms. The end action sets the carousel to GONE and restores alpha to
            // 1, so the next show starts from full opacity.
            binding.programCarousel.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    binding.programCarousel.visibility = View.GONE
                    binding.programCarousel.alpha = 1f // Reset alpha for next time
                }
                .start()
        }
    }

    /**
     * Property initializers run at construction, so both flags exist before onCreate's Compose
     * content reads them, even though they are declared here.
     */
    private val showNotificationsDrawer = mutableStateOf(false)
    private val showAddFavoriteAppPanel = mutableStateOf(false)

    /**
     * Intercepts DPAD_UP on the home rows and the number keys before the views handle them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {

            // In SECTION_HOME, DPAD_UP on the first row moves focus to the Nav Bar
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP && currentSection == SECTION_HOME) {
                val focusedView = currentFocus
                if (focusedView != null && isViewDescendantOf(focusedView, binding.homeChannelsRv)) {
                    val focusedPosition = binding.homeChannelsRv.findContainingItemView(focusedView)?.let {
                        binding.homeChannelsRv.getChildAdapterPosition(it)
                    } ?: -1

                    // If the focused view is found and it's at the top of the RecyclerView, move focus to Nav Bar
                    if (focusedPosition == 0) {
                        binding.homeButton.requestFocus()
                        return true
                    }
                }
            }

            // Check if it's a number key (0-9 is KEYCODE_0 to KEYCODE_9)
            val isNumberKey = event.keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9

            if (isNumberKey) {
                // Only the first press counts: holding a key sends repeats with repeatCount above
                // 0, and those are swallowed without emitting. For example, KEYCODE_5 minus
                // KEYCODE_0 gives 5.
                if (event.repeatCount == 0) {
                    // Emit the digit 0-9 instead of the key code
                    val number = event.keyCode - KeyEvent.KEYCODE_0
                    tunerDigits.tryEmit(number)
                }
                // CRITICAL: Return true to consume the event!
                return true
            }
        }
        // Key-up events, including those of number keys, always reach the default dispatch, since
        // only ACTION_DOWN is intercepted.
        return super.dispatchKeyEvent(event)
    }

    private fun setupTunerLogic() {
        lifecycleScope.launch {
            // Each digit is tuned on its own as a one-digit channel number. Collection lasts for
            // the activity's lifecycleScope.
            tunerDigits.collect { digit ->
                performTune(digit.toString())
            }
        }
    }

    fun performTune(numberStr: String) {
        if (numberStr.isEmpty()) return
        // Non-numeric input is ignored. The lookup runs in a coroutine because findChannelByNumber
        // is called from a suspending context.
        val chNum = numberStr.toIntOrNull() ?: return

        lifecycleScope.launch {
            // 1. Find the channel with this number in the current playlist
            val resolvedChannel =
                PlaylistRepository.findChannelByNumber(this@MainActivity, SharedPreference.getPlaylistUrl(), chNum)

            if (resolvedChannel != null) {
                // 2. Success
                tunerInput.value = ""
                // As with home clicks, focusing the Live button switches the section through its
                // focus listener before the channel request is set.
                if (currentSection != SECTION_LIVE) binding.liveButton.requestFocus()
                channelRequest.value = resolvedChannel
            } else {
                // 3. Channel not available
                tunerInput.value = ""
                // The message stays for 3 seconds and is then cleared, unless Back clears it
                // sooner.
                tunerStatus.value = "Channel $chNum Not Available"
                delay(3000)
                tunerStatus.value = null
            }
        }
    }

    fun updateDefaultLauncherUI() {
        val isDefault = defaultLauncherHelper.isDefaultLauncher()
        if (isDefault) {
            binding.setAsDefault.visibility = View.GONE
            // Making the button non-focusable as well as GONE keeps D-pad navigation from landing
            // on it.
            binding.setAsDefault.isFocusable = false
        } else {
            binding.setAsDefault.visibility = View.VISIBLE
            binding.setAsDefault.isFocusable = true
        }

        val isA11yOn = isAccessibilityServiceEnabled(MyAccessibilityService::class.java)
        if (isA11yOn) {
            binding.enableAccessibilityDesc.visibility = View.GONE
        } else {
            binding.enableAccessibilityDesc.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.set_as_default -> {
                // Nothing happens when the helper reports that the default-launcher request cannot
                // be made.
                if (defaultLauncherHelper.canRequestDefaultLauncher()) {
                    if (defaultLauncherHelper.isDefaultLauncher()) {
                        Toast.makeText(this, "App already set as default!", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        val intent = defaultLauncherHelper.requestDefaultLauncherIntent()
                        if (intent != null) {
                            defaultLauncherRequest.launch(intent)
                        }
                    }
                }
            }
            R.id.settings -> {
                val intent = Intent(Settings.ACTION_SETTINGS)
                // FLAG_ACTIVITY_NEW_TASK opens system settings in its own task instead of stacking
                // it on the launcher's task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    private fun openApp(app: AppItemData) {
        try {
            // The leanback launch intent is preferred, with the default intent as fallback. Any
            // failure while parsing or starting shows the "Cannot open app" toast.
            val intentUri = app.launchIntentUriLeanback ?: app.launchIntentUriDefault
            startActivity(Intent.parseUri(intentUri, 0))
        } catch (e: Exception) {
            Toast.makeText(this, "Cannot open app", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showContextMenu(anchor: View, app: AppItemData, isFavorite: Boolean, isVerticalList: Boolean) {
        // The dim is shown before the menu opens and is removed only by the dismiss listener, so
        // every way of closing the menu clears it.
        showDim(true)

        val menu = AppContextMenuDialog(
            context = this,
            anchorView = anchor,
            appItem = app,
            isFavorite = isFavorite,
            callback = object : AppContextMenuDialog.MenuActionCallback {
                override fun onOpen(app: AppItemData) {
                    openApp(app)
                }

                override fun onMove(app: AppItemData) {
                    if (isVerticalList) {
                        val adapter = binding.appsVerticalRv.adapter as AppsAdapter
                        // The lookup uses list equality on AppItemData. When the app is not found
                        // (-1), move mode is not started.
                        val pos = adapter.getCurrentList().indexOf(app)
                        if (pos != -1) adapter.startMoveMode(pos)
                    } else {
                        // Move mode in the home favorites row
                        homeChannelsAdapter.startMoveModeForApp(app.id)
                    }
                }

                override fun onToggleFavorite(app: AppItemData) {
                    // isFavorite is captured when the menu opens, so the action toggles from the
                    // state the menu was shown with.
                    if (isFavorite) {
                        SharedPreference.removeFromFavorites(app.id)
                        Toast.makeText(this@MainActivity, "Removed from Favorites", Toast.LENGTH_SHORT).show()
                    } else {
                        SharedPreference.addToFavorites(app)
                        Toast.makeText(this@MainActivity, "Added to Favorites", Toast.LENGTH_SHORT).show()
                    }
                    loadHomeContent()
                }
            }
        )

        menu.setOnDismissListener {
            showDim(false)
        }

        menu.show()
    }

    // Helper method to toggle the dim view visibility
    // This is used to create a background dim effect when showing context menus or dialogs
    fun showDim(show: Boolean) {
        binding.screenDim.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Show a context menu for a recently watched channel on the home screen
     * Manage recent channel context menu actions
     */
    private fun showRecentChannelContextMenu(anchor: View, channel: EpgChannel) {
        showDim(true)

        val menu = RecentChannelContextMenuDialog(
            context = this,
            anchorView = anchor,
            channel = channel,
            callback = object : RecentChannelContextMenuDialog.MenuActionCallback {
                override fun onOpen(channel: EpgChannel) {
                    // Focusing Live switches the section first, and then the request hands the
                    // channel to LiveSection.
                    binding.liveButton.requestFocus()
                    channelRequest.value = channel
                }

                override fun onRemove(channel: EpgChannel) {
                    removeFromRecents(channel)
                }
            }
        )

        menu.setOnDismissListener {
            showDim(false)
        }

        menu.show()
    }

    /**
     * Remove a channel from the recent channels list in SharedPreferences
     * And refresh the home content to reflect the change
     */
    private fun removeFromRecents(channel: EpgChannel) {
        lifecycleScope.launch(Dispatchers.IO) {
            val current = SharedPreference.getRecentChannels().toMutableList()
            // Recent entries store the channel's key, as the player encodes it.
            val key = encodeChannelKey(channel.groupOrder, channel.name, channel.groupName)
            val newList = current.filterNot { 
                it.channelKey == key
            }
            SharedPreference.saveRecentChannelsList(newList)
            // Refresh Home UI on Main thread
            withContext(Dispatchers.Main) {
                // Reloads on the main thread after the save. loadHomeContent starts its own IO
                // coroutine.
                loadHomeContent()
            }
        }
    }

    private fun getFilteredAppList(): List<AppItemData> {
        // Excludes this launcher by comparing display names with its own app_name, then sorts
        // alphabetically.
        val installedApps = AppResolver().getApplications(this)
            .filter { it.displayName != getString(R.string.app_name) }
            .sortedBy { it.displayName }

        val savedOrderIds = SharedPreference.loadAllAppsOrder()
        if (savedOrderIds.isEmpty()) return installedApps

        val appMap = installedApps.associateBy { it.id }
        val sortedList = mutableListOf<AppItemData>()
        // Saved ids come first, in saved order, followed by any remaining installed apps
        // alphabetically. With installed A, B, C and saved [C, X, A], the result is C, A, B, and X
        // is skipped because it is not installed.
        savedOrderIds.forEach { id -> appMap[id]?.let { sortedList.add(it) } }
        installedApps.forEach { app -> if (!savedOrderIds.contains(app.id)) sortedList.add(app) }
        return sortedList
    }

    /**
     * Fades and slides out every visible container over 200ms, then after a 200ms post switches
     * visibility and slides the new section in from the opposite side over 300ms. currentSection
     * changes only when the post runs.
     */
    private fun animateSectionTransition(
        direction: Int, // -1 slides the outgoing views left, 1 slides them right
        showSection: () -> Unit,
        nextSectionIndex: Int // Parameter to receive the index
    ) {
        // 1. Identify all section containers
        val views = listOf(
            binding.homeChannelsRv,
            binding.appsSection,
            binding.liveSection,
            binding.enableAccessibilityDesc,
            binding.programCarousel
        )

        // 2. Run the Outgoing Animation (Slide Out + Fade Out)
        views.forEach { view ->
            if (view.visibility == View.VISIBLE) { // Only animate if it is what user is seeing!
                view.animate().translationX(direction * 100f).alpha(0f).setDuration(200).start()
            }
        }

// 3. Wait for animation to finish (200ms), then settle state
        binding.root.postDelayed({

            // Actually change the UI
            showSection()

            // Updated inside the delayed block, so for those 200ms focus listeners and key
            // handling still see the old section.
            currentSection = nextSectionIndex

            // Reset Positions for Incoming Animation
            // Only the visible views of the new section are animated
            val incomingViews = listOf(
                binding.homeChannelsRv,
                binding.appsSection,
                binding.liveSection,
                binding.enableAccessibilityDesc
            )
            // programCarousel is left out here, so it never slides in with a section. It only
            // reappears when updateCarousel runs.
            incomingViews.forEach { view ->
                if (view.visibility == View.VISIBLE) {
                    view.translationX = direction * -100f // Start from opposite side
                    view.alpha = 0f

                    view.animate()
                        .translationX(0f)
                        .alpha(1f)
                        .setDuration(300)
                        .start()
                }
            }

        }, 200) // Matches exit duration
    }

    /**
     * Updates the visual selection state of the nav buttons using their built-in 'selected' state.
     */
    private fun updateNavButtonsState(activeButtonId: Int) {
        // Use the isSelected property, which triggers the selector defined in the drawable
        binding.homeButton.isSelected = (binding.homeButton.id == activeButtonId)
        // Exactly one button is selected, because each one compares its own id with
        // activeButtonId.
        binding.liveButton.isSelected = (binding.liveButton.id == activeButtonId)
        binding.appsButton.isSelected = (binding.appsButton.id == activeButtonId)

    }


    private fun showHomeSection(onBoot: Boolean = false) {
        // Cleanup BEFORE values change
        isLiveSectionActive.value = false
        updateNavButtonsState(R.id.home_button)
        // SECTION_HOME is 0 and no section is below it, so the condition is false and the
        // direction is always 1: outgoing views slide right and Home enters from the left.
        val direction = if (currentSection < SECTION_HOME) -1 else 1

        if (!onBoot) {
            // If version is different it will load the Recents, Favorite Apps, Etc.
            if (lastLoadedHomeVersion != SharedPreference.homeContentVersion) {
                // Leaving and returning to Home reloads the rows only when the content version has
                // changed since the last load.
                loadHomeContent()
            }
        }

        animateSectionTransition(
            direction = direction,
            showSection = {
                binding.appsSection.visibility = View.GONE
                binding.liveSection.visibility = View.GONE
                binding.homeChannelsRv.visibility = View.VISIBLE
                updateDefaultLauncherUI()
            },
            nextSectionIndex = SECTION_HOME
        )
    }

    private fun showLiveSection() {
        // Cleanup BEFORE values change
        isLiveSectionActive.value = true
        updateNavButtonsState(R.id.live_button)

        // Coming from Home (0) gives -1, so Home slides left and Live enters from the right.
        // Coming from Apps (2) gives 1. Restoring Live on restart also gives 1.
        val direction = if (SECTION_LIVE > currentSection) -1 else 1

        animateSectionTransition(
            direction = direction,
            showSection = {
                binding.homeChannelsRv.visibility = View.GONE
                binding.programCarousel.visibility = View.GONE
                binding.appsSection.visibility = View.GONE
                binding.liveSection.visibility = View.VISIBLE
                updateDefaultLauncherUI()
                binding.enableAccessibilityDesc.visibility = View.GONE
            },
            nextSectionIndex = SECTION_LIVE
        )
    }

    private fun showAppsSection() {
        // Cleanup BEFORE values change
        isLiveSectionActive.value = false
        updateNavButtonsState(R.id.apps_button)
        // SECTION_APPS is the highest value, so any move to it from another section gives -1.
        val direction = if (SECTION_APPS > currentSection) -1 else 1
        animateSectionTransition(
            direction = direction,
            showSection = {
                binding.homeChannelsRv.visibility = View.GONE
                binding.programCarousel.visibility = View.GONE
                binding.liveSection.visibility = View.GONE
                binding.appsSection.visibility = View.VISIBLE
                val sortedList = getFilteredAppList()
                (binding.appsVerticalRv.adapter as? AppsAdapter)?.submitList(sortedList)
                updateDefaultLauncherUI()
                binding.enableAccessibilityDesc.visibility = View.GONE
            },
            nextSectionIndex = SECTION_APPS
        )
    }

    override fun onResume() {
        super.onResume()
        updateDefaultLauncherUI()
        // Refresh if we're on Home AND either:
        // 1. The list is mostly empty (first load or recovered from background)
        // 2. Someone else changed the home content (ex: added/removed favorite app, changed home content)
        if (currentSection == SECTION_HOME) {
            val isStale = lastLoadedHomeVersion != SharedPreference.homeContentVersion
            // An adapter with at most one row, for example only the always-present Favorite Apps
            // row or nothing yet, also triggers a load.
            if (homeChannelsAdapter.itemCount <= 1 || isStale) {
                loadHomeContent()
            }
        }
    }

    /**
     * Handle new intents: update notifications, and the Home intent to set focus
     * to the Home button if already set as default launcher
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this one instead of the launch
        // intent.
        setIntent(intent) // Ensure intent is updated for any future references
        handleUpdateIntent(intent)

        val action = intent.action
        val categories = intent.categories

        // Check if the Intent is the standard "Home" call
        val isHomeIntent = Intent.ACTION_MAIN == action && categories != null && categories.contains(
            Intent.CATEGORY_HOME
        )

        if (isHomeIntent) {
            // We only care if we are currently NOT on the Home section
            if (currentSection != SECTION_HOME) {
                val isDefaultLauncher = defaultLauncherHelper.isDefaultLauncher()
                val isA11yOn =
                    isAccessibilityServiceEnabled(MyAccessibilityService::class.java)

                // Only jump to Home if we are FULLY set up
                if (isDefaultLauncher && isA11yOn) {
                    // Focusing the Home button runs its focus listener, which starts the
                    // transition back to the Home section.
                    binding.homeButton.requestFocus()
                }
            }
        }
    }

    private fun handleUpdateIntent(intent: Intent?) {
        // The version and URL come from the companion fields set by sendUpdateNotification. If
        // either is null, no dialog is shown.
        if (intent?.getBooleanExtra("SHOW_UPDATE_DIALOG", false) == true) {
            val version = updateVersion
            val url = updateUrl

            if (version != null && url != null) {
                updateManager.showUpdateDialog(version, url)
            }
        }
    }

    fun sendUpdateNotification(version: String, url: String) {
        // Create notification channel (mandatory for Android 8+)
        val channelId = "xtreamtv_updates"
        val channelName = "App Updates"

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android 8 (O). Creating a channel again with the
        // same id leaves the existing one in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for available app updates"
            }
            notificationManager.createNotificationChannel(channel)
        }

        updateVersion = version
        updateUrl = url

        // Intent that opens MainActivity with update data
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity on top of the task, so the
            // tap arrives through onNewIntent, which calls handleUpdateIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("SHOW_UPDATE_DIALOG", true)
            putExtra("UPDATE_VERSION", version)
            putExtra("UPDATE_URL", url)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of a matching existing
        // PendingIntent instead of creating a second one. FLAG_IMMUTABLE stops other apps from
        // changing it.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build notification
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("XtreamTV Update Available!")
            .setContentText("Version $version is ready to install. Click to update.")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // A fixed notification id means each new update notification replaces the previous one
        // instead of stacking.
        notificationManager.notify(9999, notification)
    }

    fun updateNotificationBadge(count: Int) {
        if (count > 0) {
            binding.notificationsBadge.visibility = View.VISIBLE
            // Counts above 9 are capped, so 12 shows as "9+" and 3 shows as "3".
            binding.notificationsBadge.text = if (count > 9) "9+" else count.toString()
        } else {
             binding.notificationsBadge.visibility = View.GONE
        }
    }

    private fun hasNotificationAccess(): Boolean {
        val listenerComponent = ComponentName(this, TvNotificationListener::class.java)
        val enabledNotificationListeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        // The secure setting lists enabled listener components. Access is assumed when this
        // listener's flattened component name appears as a substring of that list.
        return enabledNotificationListeners != null && enabledNotificationListeners.contains(listenerComponent.flattenToString())
    }

    private fun promptNotificationAccess() {
        // The toast is shown before the settings screen opens, so the instruction is still visible
        // when settings opens.
        Toast.makeText(this, "Please grant Notification Access to XtreamTV", Toast.LENGTH_LONG).show()
        try {
            val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            startActivity(intent)
        } catch (e: Exception) {
            // Settings screen not available: tell the user to grant access via ADB
            Toast.makeText(this, "Cannot open settings. Please enable via ADB.", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }
}
