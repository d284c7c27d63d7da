/*
 * Drives SettingsPanel under Robolectric through the Compose semantics tree alone. Nodes are found
 * by their shown text, optionally with an action, their OnClick or SetText lambdas are called
 * directly, and the main looper is pumped after every step. Each test gets a fresh activity
 * showing the panel, a reset database and a TestFileServer serving a three-channel M3U whose
 * x-tvg-url points at a one-channel XMLTV guide. Tests check what the panel shows and what it
 * wrote through PlaylistRepository, SharedPreference or TokenManager.
 */
package com.norratec.xtreamtv.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norratec.xtreamtv.data.PlaylistRepository
import com.norratec.xtreamtv.data.TestFileServer
import com.norratec.xtreamtv.data.resetDatabase
import com.norratec.xtreamtv.data.xmltvToday
import com.norratec.xtreamtv.stubs.AuthServerStub
import com.norratec.xtreamtv.utils.TokenManager
import com.norratec.xtreamtv.services.SharedPreference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsPanelTest {
    private lateinit var controller: org.robolectric.android.controller.ActivityController<ComponentActivity>
    private lateinit var activity: ComponentActivity
    /**
     * A new server for every test, since JUnit makes one instance of the class per test method.
     */
    private val server = TestFileServer()
    private val base = server.url("").removeSuffix("/")
    private var closed = false

    @Before
    fun setUp() {
        // Two of the three channels share the group "Sports", which the hidden-group test hides.
        // The header's x-tvg-url is the EPG the wizard must prefill.
        server.files["list.m3u"] = """
            #EXTM3U x-tvg-url="$base/epg.xml"
            #EXTINF:-1 tvg-id="one" group-title="News",Channel One
            $base/one.ts
            #EXTINF:-1 tvg-id="two" group-title="Sports",Channel Two
            $base/two.ts
            #EXTINF:-1 tvg-id="three" group-title="Sports",Channel Three
            $base/three.ts
        """.trimIndent()
        server.files["epg.xml"] = """<?xml version="1.0" encoding="UTF-8"?><tv><channel id="one"><display-name>One</display-name></channel>
            <programme channel="one" start="${xmltvToday(1)}" stop="${xmltvToday(2)}"><title>Morning</title></programme></tv>"""
        // Frames and database are reset before the activity is built, and SharedPreference is set
        // up before setContent, so the panel's first composition sees clean state.
        resetComposeFrames()
        resetDatabase()
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller.get()
        SharedPreference.init(activity)
        activity.setContent { SettingsPanel(onClose = { closed = true }) }
        idle()
    }

    @After
    fun tearDown() {
        server.close()
        controller.pause().stop().destroy()
        resetDatabase()
    }

    // --- semantics helpers ---
    private fun idle() {
        // Advances the looper clock 50 ms so delayed posted work runs, and forces measure and
        // layout so the semantics tree matches the new state. It then runs whatever that pass
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        composeRoot(activity.window.decorView)?.measureAndLayoutForTest() // Robolectric draws no frames
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Searches the view tree depth-first for the first view that is a Compose root; gives null
     * when there is none.
     */
    private fun composeRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /**
     * A text field reports its content as EditableText, so adding it lets find match a field by
     * its current value, as the EPG URL check does.
     */
    private fun SemanticsNode.texts() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    /**
     * Merged semantics put a button's label on the clickable node itself. With an action given,
     * only nodes holding it match, so plain text with the same words is passed over. The first
     * match in tree order wins.
     */
    private fun find(text: String, action: SemanticsPropertyKey<*>? = null): SemanticsNode? =
        composeRoot(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .firstOrNull { n -> text in n.texts() && (action == null || n.config.contains(action)) }

    private fun waitFor(text: String, action: SemanticsPropertyKey<*>? = null): SemanticsNode {
        waitUntil("'$text' shown") { find(text, action) != null }
        return find(text, action)!!
    }

    /**
     * Polls cond, pumping the looper and sleeping 20 ms between tries so work on other threads
     * gets real time. After 30 s it throws an AssertionError naming what it waited for.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000 // the machine may be busy
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            idle(); Thread.sleep(20)
        }
    }

    /**
     * Calls the click lambda directly, with no touch events, then idles so the resulting
     * recomposition is in the tree before the next lookup.
     */
    private fun click(text: String) {
        waitFor(text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(label: String, value: String) {
        waitFor(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private fun back() {
        // Goes through the activity's OnBackPressedDispatcher, so back callbacks registered there
        // receive it.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /**
     * Imports the playlist through the repository, bypassing the wizard. getOrThrow turns a failed
     * download into a test failure. The returned URL identifies the playlist in the later
     * repository calls.
     */
    private fun addPlaylist(isVod: Boolean = false): String = "$base/list.m3u".also {
        runBlocking { PlaylistRepository.downloadAndParsePlaylist(activity, it, null, isVod, 0).getOrThrow() }
    }

    private fun tvPlaylists() = runBlocking { PlaylistRepository.getSavedTvPlaylists(activity) }

    @Test
    fun wizardAddsM3uPlaylistWithItsEpgAndListsItWithChannelCount() {
        click("TV Playlists")
        click("Add Playlist")
        type("Playlist URL", "$base/missing.m3u")
        click("Next")
        waitFor("HTTP 404 for $base/missing.m3u") // a failed download returns to the form with its error
        assertTrue(tvPlaylists().isEmpty())

        type("Playlist URL", "$base/list.m3u")
        click("Next")
        waitFor("3 channels loaded")
        type("Playlist Name", "My TV")
        assertTrue(find("$base/epg.xml") != null) // the playlist's x-tvg-url fills the EPG field
        click("Save")
        waitFor("Playlist and EPG saved.")
        click("Finish")

        // The row is found by its count and must also carry the chosen name, both in one merged
        // node.
        assertTrue(waitFor("3 Channels").texts().contains("My TV"))
        assertEquals("$base/list.m3u", SharedPreference.getPlaylistUrl())
        assertEquals(1, runBlocking { PlaylistRepository.getSavedEpgSources(activity) }.size)
    }

    @Test
    fun playlistDetailDisablesClearsAndDeletes() {
        addPlaylist()
        click("TV Playlists")
        click("3 Channels")
        click("Disable Playlist")
        // The database is polled because the write finishes after the click returns.
        waitUntil("disabled") { tvPlaylists().single().isEnabled.not() }
        waitFor("Add Playlist")

        click("3 Channels")
        click("Clear Data")
        waitFor("0 Channels")
        assertEquals(0, tvPlaylists().single().channelCount)

        click("0 Channels")
        waitFor("Enable Playlist")
        click("Delete Playlist")
        waitUntil("deleted") { tvPlaylists().isEmpty() }
        waitFor("Add Playlist")
        assertTrue(find("0 Channels") == null)
    }

    @Test
    fun hiddenChannelAndGroupAreUnhiddenFromTheirLists() {
        val url = addPlaylist()
        // The first ten channels of "All Channels", from which "Channel Two" is taken.
        val two = runBlocking { PlaylistRepository.getChannelsWindow(activity, url, "All Channels", 0, 10, false) }
            .first { it.name == "Channel Two" }
        // Hidden straight through the repository before the panel opens, so its lists must read
        // them from storage.
        runBlocking {
            PlaylistRepository.hideChannel(activity, url, two)
            PlaylistRepository.hideGroup(activity, url, "Sports")
        }
        click("TV Playlists")
        click("3 Channels")
        click("Hidden Channels")
        // Clicking a hidden entry unhides it, which empties the list.
        click("Channel Two")
        waitFor("No hidden channels.")
        assertFalse(runBlocking { PlaylistRepository.isChannelHidden(activity, url, two.streamUrl) })

        back()
        click("Hidden Groups")
        click("Sports")
        waitFor("No hidden groups.")
        assertTrue(runBlocking { PlaylistRepository.getHiddenGroups(activity, url) }.isEmpty())
    }

    @Test
    fun vodPlaylistIsRenamedWithItsUserAgent() {
        addPlaylist(isVod = true)
        click("VOD Playlists")
        click("3 Channels")
        click("Edit Playlist")
        type("Name", "Films")
        type("User Agent", "UA/1")
        click("Save")
        waitFor("Update VOD")
        assertTrue(find("Films") != null)
        val pl = runBlocking { PlaylistRepository.getSavedVodPlaylists(activity) }.single()
        assertEquals("Films" to "UA/1", pl.name to pl.userAgent)
    }

    @Test
    fun addNewEpgRenamesAndDeletesIt() {
        click("EPG Sources")
        click("Add New EPG")
        type("EPG URL (XMLTV)", "$base/epg.xml")
        click("Download")
        waitFor("Success! EPG Saved.")
        click("Done")

        click("$base/epg.xml")
        click("Edit EPG")
        type("Name", "Guide")
        click("Save")
        waitFor("Delete EPG")
        assertEquals("Guide", runBlocking { PlaylistRepository.getSavedEpgSources(activity) }.single().name)
        click("Delete EPG")
        waitUntil("deleted") { runBlocking { PlaylistRepository.getSavedEpgSources(activity) }.isEmpty() }
        waitFor("Add New EPG")
        assertTrue(find("$base/epg.xml") == null)
    }

    @Test
    fun settingsAreSavedAndBackClosesAtMain() {
        click("Player Settings")
        click("Prebuffer")
        click("5000 ms")
        assertEquals(5000, SharedPreference.getPrebufferMs())
        // The Prebuffer row shows its label and chosen value together in one merged node.
        assertTrue(find("5000 ms")!!.texts().contains("Prebuffer"))

        // Each back press goes up one screen; only at the main screen does it call onClose.
        back()
        click("Update Settings")
        click("Update playlists on boot")
        assertTrue(SharedPreference.getPlaylistUpdateOnBoot())
        back()
        waitFor("Player Settings")
        assertFalse(closed)
        back()
        assertTrue(closed)
    }

    @Test
    fun loginRefusesEmptyPasswordThenShowsAccountAndLogsOut() {
        AuthServerStub().start().use { auth ->
            System.setProperty("xtreamtv.authBaseUrl", auth.baseUrl)
            auth.setSubscription("me@example.org", "gold", true, Long.MAX_VALUE)
            click("Login")
            type("Email", "me@example.org")
            // Login with no password: the stub answers 401, the panel shows its error and no
            // access token is stored.
            click("Login")
            waitFor("Invalid credentials or network error.")
            assertTrue(TokenManager(activity).getAccessToken() == null)

            type("Password", "secret")
            click("Login")
            waitFor("Logged in")
            // "Premium" appears for the active "gold" subscription that /me reports.
            waitFor("Premium")
            click("Logout")
            waitFor("Login", SemanticsActions.OnClick)
            assertTrue(TokenManager(activity).getAccessToken() == null)
            System.clearProperty("xtreamtv.authBaseUrl")
        }
    }
}
