/*
 * End-to-end Robolectric tests of MainActivity on a landscape TV configuration with native
 * graphics, so views really draw into bitmaps. setUp resets the Compose frame flags, the database
 * and preferences, and serves a two-channel playlist. Launched activities are tracked so tearDown
 * can destroy them, restore touch mode and clear the frame flags again. The tests cover the Home
 * rows, Recents removal, the numeric tuner, D-pad focus through the Live tab's panels, menus and
 * fullscreen, move mode in the apps grid, the boot receiver, and update checks against local
 * update servers.
 */
package com.norratec.xtreamtv.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.leanback.widget.HorizontalGridView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.leanback.widget.VerticalGridView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.norratec.xtreamtv.R
import com.norratec.xtreamtv.data.PlaylistRepository
import com.norratec.xtreamtv.data.TestFileServer
import com.norratec.xtreamtv.data.resetDatabase
import com.norratec.xtreamtv.services.SharedPreference
import com.norratec.xtreamtv.services.install
import com.norratec.xtreamtv.services.StartActivityOnBootReceiver
import com.norratec.xtreamtv.stubs.UpdateServer
import com.norratec.xtreamtv.utils.encodeChannelKey
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewRootImpl
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MainActivityTest {
    /**
     * TemporaryFolder holds the packaged test APKs and is deleted after each test.
     */
    @get:Rule val folder = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: TestFileServer

    @Before
    fun setUp() {
        resetComposeFrames()
        resetDatabase()
        SharedPreference.init(context)
        server = TestFileServer("list.m3u" to "#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\nhttp://127.0.0.1:9/n1.ts\n" +
            "#EXTINF:-1 group-title=\"News\",News Two\nhttp://127.0.0.1:9/n2.ts\n")
    }

    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() resumes the activity. The controller is kept so tearDown can destroy it.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controllers += it }.get()

    @After
    fun tearDown() {
        server.close()
        controllers.forEach { it.pause().stop().destroy() }
        // Tests that switch to D-pad (non-touch) mode are undone here, so the next test starts in
        // touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        shadowOf(Looper.getMainLooper()).idle()
        resetComposeFrames()
    }

    /**
     * Idles the looper and sleeps 50 ms between checks, at most 100 times (about 5 s). On timeout
     * it returns quietly, leaving the following assertion to report the failure.
     */
    private fun settle(until: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(50)
        }
    }

    /**
     * Reads titles only from rows currently laid out as children of the grid; rows without a
     * channel_title view are skipped.
     */
    private fun rowTitles(grid: VerticalGridView): List<String> = (0 until grid.childCount)
        .mapNotNull { grid.getChildAt(it).findViewById<TextView>(R.id.channel_title)?.text?.toString() }

    @Test
    fun homeIntentStartsTheLauncherAndItsHomeLiveTunerAndRecentsWork() {
        val url = server.url("list.m3u")
        runBlocking { PlaylistRepository.downloadAndParsePlaylist(context, url, null, false, 0).getOrThrow() }
        SharedPreference.savePlaylistUrl(url)
        // The Recently Watched row asserted below depends on this stored recent channel.
        SharedPreference.addRecentChannel(url, encodeChannelKey(2, "News Two", "News"))

        // With touch mode off, focus and key handling behave as on a D-pad device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a D-pad device
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(context, MainActivity::class.java)
        val activity = launch(home)
        val rows = activity.findViewById<VerticalGridView>(R.id.home_channels_rv)
        settle { rowTitles(rows).size >= 2 }
        assertEquals(listOf("Recently Watched Channels", "Favorite Apps"), rowTitles(rows).take(2))
        val favourites = rows.getChildAt(1).findViewById<HorizontalGridView>(R.id.channel_list)
        assertEquals(1, favourites.adapter!!.itemCount) // only the add tile

        // The start: a screenshot of the Home tab.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Remove from Recents through the tile's menu leaves the row.
        val recents = rows.getChildAt(0).findViewById<HorizontalGridView>(R.id.channel_list)
        settle { recents.childCount > 0 }
        // A long click opens the tile's menu as a dialog, whose remove action is then clicked
        // directly.
        recents.getChildAt(0).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action_remove).performClick()
        settle { rowTitles(rows).firstOrNull() == "Favorite Apps" }
        assertEquals("Favorite Apps", rowTitles(rows).first())

        // Digit 0 tunes the first channel; 9 has none.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9))
        settle { activity.tunerStatus.value != null }
        assertEquals("Channel 9 Not Available", activity.tunerStatus.value)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0))
        settle { activity.findViewById<View>(R.id.live_section).visibility == View.VISIBLE }
        // The live section's first child's first child is the Compose host view. The cast fails if
        // that view nesting changes.
        val live = (activity.findViewById<ViewGroup>(R.id.live_section).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        // Each poll lays the content out first, because Compose content is only laid out while
        // drawing.
        settle { live.measureAndLayoutForTest(); live.semanticsOwner.rootSemanticsNode.all().any { it.labels().any { label -> "News One" in label } } }
        assertTrue(live.semanticsOwner.rootSemanticsNode.all().any { it.labels().any { label -> "News One" in label } })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.live_section).visibility)

        // Back with nothing open keeps the launcher.
        activity.onBackPressedDispatcher.onBackPressed()
        // settle { true } idles the looper once, so the Back handling has run before the check.
        settle { true }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun liveTabKeepsFocusWhenPanelsMenusAndFullscreenClose() {
        // This playlist with a guide is separate from the setUp server and is closed at the end of
        // the test.
        val guideServer = importTestPlaylist()
        // Frames 16 ms apart, each laid out before the next, as on a TV.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(context, MainActivity::class.java))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        val window = activity.window.decorView.viewRootImpl
        // Gives the window focus, so key events dispatched through the view root reach the focused
        // view.
        Shadow.extract<ShadowViewRootImpl>(window).callWindowFocusChanged(true)
        val compose = (activity.findViewById<ViewGroup>(R.id.live_section).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        // Takes the last focused node in pre-order, which is the deepest one when ancestors also
        // report focus.
        fun focused() = compose.semanticsOwner.rootSemanticsNode.all().lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
        // Sends the key through the window, then checks that the Live tab still shows; gives the focused node.
        fun press(code: Int, long: Boolean = false, until: () -> Boolean = { true }): SemanticsNode? {
            val now = SystemClock.uptimeMillis()
            window.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
            // The second DOWN with repeat 1, sent before UP, is what makes this a long press.
            if (long) window.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 1))
            window.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
            // Runs up to 400 steps of 4 ms looper time (1.6 s), with a layout each step. until is
            // checked only from step 100 (0.4 s), so the default lambda ends the loop there.
            for (step in 0 until 400) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4))
                compose.measureAndLayoutForTest()
                if (step >= 100 && until()) break
                Thread.sleep(1)
            }
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.live_section).visibility)
            assertTrue(activity.findViewById<View>(R.id.live_button).isSelected)
            // Returns null when view focus has left the Compose host, for example for a nav
            // button.
            return if (activity.window.decorView.findFocus() === compose) focused() else null
        }
        fun shows(text: String) = compose.semanticsOwner.rootSemanticsNode.allLabels().contains(text)

        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(R.id.live_button, activity.window.decorView.findFocus()?.id)
        // The guide row focused on entering the Live content is kept by id, to check later that
        // focus returns to it.
        val guide = press(KeyEvent.KEYCODE_DPAD_DOWN)!!.id
        assertEquals(listOf("All Channels"), press(KeyEvent.KEYCODE_DPAD_LEFT)?.labels())
        assertEquals(listOf("Settings"), press(KeyEvent.KEYCODE_DPAD_UP)?.labels())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("TV Playlists"), press(KeyEvent.KEYCODE_DPAD_DOWN)?.labels())
        assertEquals(listOf("Add Playlist"), press(KeyEvent.KEYCODE_DPAD_CENTER)?.labels()) // the new screen's first row
        assertEquals(listOf("TV Playlists"), press(KeyEvent.KEYCODE_BACK)?.labels()) // the row that opened it
        assertEquals(listOf("Settings"), press(KeyEvent.KEYCODE_BACK)?.labels()) // the panel closed
        assertEquals(guide, press(KeyEvent.KEYCODE_DPAD_RIGHT)?.id)
        // A long press on the guide row opens its menu, with Add to Favorites focused first.
        assertEquals(listOf("Add to Favorites"), press(KeyEvent.KEYCODE_DPAD_CENTER, long = true)?.labels())
        assertEquals(guide, press(KeyEvent.KEYCODE_DPAD_CENTER)?.id) // the row that opened the menu
        assertTrue(shows("1  News One"))
        press(KeyEvent.KEYCODE_DPAD_CENTER) // plays the row's channel
        val fullscreen = press(KeyEvent.KEYCODE_DPAD_CENTER)!!
        val decor = activity.window.decorView // fullscreen covers it all, the nav bar too
        assertEquals(androidx.compose.ui.geometry.Rect(0f, 0f, decor.width.toFloat(), decor.height.toFloat()), fullscreen.boundsInWindow)
        // CHANNEL_UP switches to the next channel, and the press keeps pumping until channel 2's
        // row text shows.
        press(KeyEvent.KEYCODE_CHANNEL_UP) { shows("2  News Two") }
        // Drawn, the nav buttons' areas hold only the player's black.
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        for (id in listOf(R.id.home_button, R.id.live_button, R.id.apps_button)) {
            val button = activity.findViewById<View>(id)
            val at = IntArray(2).also { button.getLocationInWindow(it) }
            // Checks every pixel inside each nav button's window rectangle. The message names the
            // first pixel that is not opaque black.
            for (x in at[0] until at[0] + button.width) for (y in at[1] until at[1] + button.height)
                assertEquals("pixel $x,$y", android.graphics.Color.BLACK, shot.getPixel(x, y))
        }
        // One Back closes a controls panel back to the list, one more closes the list.
        assertEquals(listOf("Aspect Ratio"), press(KeyEvent.KEYCODE_DPAD_CENTER, long = true)?.labels())
        assertEquals(listOf("Fit"), press(KeyEvent.KEYCODE_DPAD_CENTER)?.labels())
        assertEquals(listOf("Aspect Ratio"), press(KeyEvent.KEYCODE_BACK)?.labels())
        assertEquals(fullscreen.id, press(KeyEvent.KEYCODE_BACK)?.id)
        // This Back leaves fullscreen for the guide row that started it, waiting until the new
        // channel's row is shown.
        assertEquals(guide, press(KeyEvent.KEYCODE_BACK) { shows("2  News Two") }?.id)
        assertTrue(shows("2  News Two")) // the playing channel's row
        // Outside fullscreen, the live section's top edge meets the nav buttons' bottom edge
        // exactly.
        assertEquals(activity.findViewById<View>(R.id.home_button).bottom, activity.findViewById<View>(R.id.live_section).top)
        fun players(v: View): List<PlayerView> =
            if (v is PlayerView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { players(g.getChildAt(it)) } }.orEmpty()
        // single() asserts there is exactly one PlayerView, and playWhenReady shows playback
        // continued after fullscreen closed.
        assertTrue(players(activity.findViewById(R.id.live_section)).single().player!!.playWhenReady)
        guideServer.close()
    }

    @Test
    fun appsGridMoveModeStepsOneRowOfTheGrid() {
        (1..6).forEach { install("com.example.app$it", "App $it", Intent.CATEGORY_LEANBACK_LAUNCHER) }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = launch()
        activity.findViewById<View>(R.id.apps_button).requestFocus()
        val grid = activity.findViewById<RecyclerView>(R.id.apps_vertical_rv)
        settle { grid.findViewHolderForAdapterPosition(5) != null }
        val apps = grid.adapter as AppsAdapter
        // Move mode starts on index 1 (App 2), and focus is placed on that tile so the key acts on
        // it.
        apps.startMoveMode(1) // as the tile menu's Move does
        grid.findViewHolderForAdapterPosition(1)!!.itemView.requestFocus()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        settle { true }
        // One row down from index 1 in a four-column grid is 1 + 4 = 5.
        assertEquals("com.example.app2", apps.currentList[5].id) // one row of four down
    }

    @Test
    fun bootReceiverStartsTheLauncher() {
        StartActivityOnBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Robolectric records started activities, and the next one recorded must be MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    /**
     * Builds an APK holding only a manifest with the given versions, using the aapt tool and the
     * framework resources at a fixed path. Returns the folder containing app.apk.
     */
    private fun apk(versionCode: Int, versionName: String): File {
        val dir = folder.newFolder()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.norratec.xtreamtv" android:versionCode="$versionCode" android:versionName="$versionName"/>""")
        }
        ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", File(dir, "app.apk").path).inheritIO().start().waitFor()
        // Leaves only app.apk in the returned folder.
        manifest.delete()
        return dir
    }

    @Test
    fun updateCheckOffersANewerVersionAndAutoDownloadNotifies() {
        val activity = launch()
        // The server offering versionCode 3 gets the not-newer toast, while the one offering 4
        // triggers the update dialog.
        val same = UpdateServer(apk(3, "4.3.5")).start()
        val newer = UpdateServer(apk(4, "4.4.0")).start()
        try {
            // The backend URL comes from a system property, so each check targets one server. The
            // finally block clears the property for later tests.
            System.setProperty("xtreamtv.backendBaseUrl", same.baseUrl)
            runBlocking { settingsPanelCheckUpdate(activity.updateManager, activity) }
            assertEquals("You are already on the latest version", ShadowToast.getTextOfLatestToast())

            System.setProperty("xtreamtv.backendBaseUrl", newer.baseUrl)
            runBlocking { settingsPanelCheckUpdate(activity.updateManager, activity) }
            settle { ShadowDialog.getLatestDialog() is AlertDialog }
            assertTrue(ShadowDialog.getLatestDialog().isShowing)

            // A forced check with autoDownload set is expected to post a notification. settle
            // polls the shadow NotificationManager for it under the asserted id.
            runBlocking { activity.updateManager.checkAndShowDialog(force = true, autoDownload = true) }
            val notifications = context.getSystemService(NotificationManager::class.java)
            settle { shadowOf(notifications).getNotification(9999) != null }
            assertNotNull(shadowOf(notifications).getNotification(9999))
        } finally {
            same.stop(); newer.stop(); System.clearProperty("xtreamtv.backendBaseUrl")
        }
    }
}
