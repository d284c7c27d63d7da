/*
 * Test scaffolding for live-TV Compose screens. ComposeHost sets up a ComponentActivity, applies
 * the app theme, initialises preferences, sets the content and gives the root focus. It then
 * offers lookups over views and unmerged semantics nodes, plus key, click and focus actions that
 * each end with pump. Every host records its controller in openHosts, so closeHosts can destroy
 * them all after a test. importTestPlaylist resets the database, serves an M3U of three channels
 * in two groups plus an XMLTV guide for today, imports both through PlaylistRepository and returns
 * the server for the caller to close.
 */
package com.norratec.xtreamtv.ui

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norratec.xtreamtv.R
import com.norratec.xtreamtv.services.SharedPreference
import com.norratec.xtreamtv.data.TestFileServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Initialises preferences on the Robolectric application before returning it, so repository calls
 * made with it can read them.
 */
fun testApp(): android.app.Application =
    org.robolectric.RuntimeEnvironment.getApplication().also { SharedPreference.init(it) }

/** Hosts composables in a ComponentActivity under Robolectric and reads them back. */
/** Destroys every host's activity, so no composition outlives its test. */
fun closeHosts() {
    // Each controller goes through pause, stop and destroy in lifecycle order. The final idle runs
    // the work those steps posted.
    openHosts.forEach { it.pause().stop().destroy() }
    openHosts.clear()
    shadowOf(Looper.getMainLooper()).idle()
}

private val openHosts = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()

class ComposeHost(content: @Composable () -> Unit) {
    // setup() takes the activity through create, start and resume before any content is set.
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { openHosts += it }
    val activity: ComponentActivity = controller.get()

    init {
        activity.setTheme(R.style.Theme_XtreamTV)
        SharedPreference.init(activity)
        activity.setContent(content = content)
        pump()
        // The launcher moves view focus into its compose views; here the root takes it directly.
        roots().first().requestFocus()
        pump()
    }

    // Collects every ViewRootForTest under the decor view and does not descend into one once
    // found.
    private fun roots(view: View = activity.window.decorView): List<View> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> findView(type: Class<T>, view: View = activity.window.decorView): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(type, view.getChildAt(it)) }
        else -> null
    }

    fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        // Uses the unmerged tree, so texts inside a clickable row stay on their own nodes. This is
        // why click and focus walk up through parents to find the action.
        return roots().flatMap { walk((it as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode) }
    }

    fun texts(): List<String> =
        nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    // Prefix matching returns the first node in pre-order. The error message lists all texts so a
    // failure shows what was on screen.
    private fun nodeWithText(prefix: String) = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith(prefix) } == true
    } ?: error("no '$prefix' in ${texts()}")

    /** Clicks the nearest clickable node around the text that starts with [prefix]. */
    fun click(prefix: String) {
        var n: SemanticsNode? = nodeWithText(prefix)
        // Climbs parents until a node has OnClick. If no ancestor has it, n becomes null and the
        // !! throws.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }

    fun focus(prefix: String) {
        var n: SemanticsNode? = nodeWithText(prefix)
        while (n != null && n.config.getOrNull(SemanticsActions.RequestFocus) == null) n = n.parent
        n!!.config[SemanticsActions.RequestFocus].action!!.invoke()
        pump()
    }

    // repeat > 0 marks a held-key repeat. With up = false the key stays down, so a following call
    // with repeat = 1 forms a long press.
    fun key(code: Int, repeat: Int = 0, up: Boolean = true) {
        val now = SystemClock.uptimeMillis()
        val root = roots().first()
        root.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, repeat))
        // The UP event reuses the DOWN's timestamps, so the release looks instant.
        if (up) root.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        pump()
    }

    fun pump(ms: Long = 150) {
        // Steps in 16 ms frames. The default 150 ms gives 150 / 16 = 9 frames, plus one, so 10
        // frames and 160 ms of looper time.
        repeat((ms / 16).toInt() + 1) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Compose lays out changes while drawing, which Robolectric does not do.
            roots().forEach { (it as ViewRootForTest).measureAndLayoutForTest() }
        }
    }

    /** Lets background work (database, HTTP, player) run until [done] holds. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Unlike pump alone, each pass also sleeps for real time, because the database, HTTP and
        // player threads run on the real clock.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; showing ${texts()}" }
            pump(16)
            Thread.sleep(10)
        }
    }
}

/** Imports a two-group M3U playlist and a whole-day XMLTV guide for it, served from a loopback server. */
fun importTestPlaylist(): TestFileServer {
    com.norratec.xtreamtv.data.resetDatabase()
    // Programmes run from 000000 to 235959 of today in the local offset, so they are current at
    // whatever hour the test runs.
    val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
    val tz = java.text.SimpleDateFormat("Z", java.util.Locale.US).format(java.util.Date())
    fun programme(id: String, title: String) =
        "<programme channel=\"$id\" start=\"${day}000000 $tz\" stop=\"${day}235959 $tz\"><title>$title</title></programme>"
    val server = TestFileServer()
    server.files["epg.xml"] = "<tv><channel id=\"n1\"/><channel id=\"n2\"/><channel id=\"s1\"/>" +
        programme("n1", "News All Day") + programme("n2", "More News") + programme("s1", "Match Day") + "</tv>"
    server.files["list.m3u"] = "#EXTM3U x-tvg-url=\"${server.url("epg.xml")}\"\n" +
        listOf("n1" to "News One" to "News", "n2" to "News Two" to "News", "s1" to "Sport HD" to "Sports").joinToString("") { (a, group) ->
            "#EXTINF:-1 tvg-id=\"${a.first}\" group-title=\"$group\",${a.second}\n${server.url("${a.first}.m3u8")}\n"
        }
    val app = testApp()
    kotlinx.coroutines.runBlocking {
        val repo = com.norratec.xtreamtv.data.PlaylistRepository
        // The playlist header carries the guide URL, so the import result's embedded EPG URL
        // drives the second download. getOrThrow fails the setup on any import error.
        val result = repo.downloadAndParsePlaylist(app, server.url("list.m3u"), null, false, 0).getOrThrow()
        repo.downloadAndParseEpg(app, result.embeddedEpgUrl!!).getOrThrow()
    }
    return server
}
