/*
 * Robolectric tests for LiveSection against a playlist and guide served locally. Each test walks
 * the groups by focus and D-pad keys, then checks which stream the PlayerView has loaded. The
 * section receives a nullable channel request held in Compose state, and its clear callback resets
 * that request to null. It also receives a back callback that is counted in backs. tearDown closes
 * the hosts, stops the server and resets the database.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.resetDatabase
import android.view.KeyEvent
import androidx.compose.runtime.mutableStateOf
import androidx.media3.ui.PlayerView
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.PlaylistRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSectionTest {
    /**
     * Property initialisers run in declaration order, so the playlist is imported before the host
     * composes.
     */
    private val server = importTestPlaylist()
    private val request = mutableStateOf<EpgChannel?>(null)
    private var backs = 0
    private val host = ComposeHost {
        LiveSection(true, request.value, { request.value = null }, {}, "", null) { backs++ }
    }

    @After
    fun tearDown() {
        closeHosts()
        server.close(); resetDatabase()
    }

    /**
     * Returns the current media item's URI as a string. With no item loaded, the result is "null",
     * which never equals a server URL.
     */
    private fun playing() = host.findView(PlayerView::class.java)!!.player!!.currentMediaItem?.localConfiguration?.uri.toString()

    /**
     * Waits for the group list, focuses the group, waits until its programme appears, then moves
     * right into the guide. The first wait on Sports also acts as the readiness check for the very
     * first call.
     */
    private fun showGroup(group: String, programme: String) {
        host.waitFor { "Sports" in host.texts() }
        host.focus(group)
        host.waitFor { programme in host.texts() }
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT)
    }

    @Test
    fun groupsGuidePlayFullscreenChannelUpAndBack() {
        host.waitFor { host.texts().containsAll(listOf("All Channels", "Favorites", "News", "Sports")) }
        showGroup("Sports", "Match Day")
        showGroup("News", "News All Day")
        host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(server.url("n1.m3u8"), playing())
        host.key(KeyEvent.KEYCODE_DPAD_CENTER) // OK on the playing channel goes fullscreen
        host.key(KeyEvent.KEYCODE_CHANNEL_UP)
        host.waitFor { playing() == server.url("n2.m3u8") }

        // The first Back leaves fullscreen for the guide, where channel keys are ignored. Only the
        // second Back reaches the section's back callback.
        host.activity.onBackPressedDispatcher.onBackPressed()
        host.pump()
        host.key(KeyEvent.KEYCODE_CHANNEL_DOWN) // the guide does not change channels
        assertEquals(server.url("n2.m3u8"), playing())
        assertEquals(0, backs)
        host.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, backs)
    }

    @Test
    fun favouriteIsListedAndAChannelRequestGoesFullscreen() {
        showGroup("News", "News All Day")
        host.key(KeyEvent.KEYCODE_DPAD_DOWN)
        // A DOWN without UP, followed by a DOWN with repeat = 1, forms a long press, which opens
        // the row's menu.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER, up = false)
        host.key(KeyEvent.KEYCODE_DPAD_CENTER, repeat = 1)
        host.waitFor { "Add to Favorites" in host.texts() }
        host.click("Add to Favorites")
        host.waitFor { "Add to Favorites" !in host.texts() }
        host.pump(300)
        showGroup("Sports", "Match Day")
        showGroup("Favorites", "More News")

        // Reads the single channel of that News window from the repository and passes it in as a
        // request. The section must clear the request and start that channel.
        val newsOne = runBlocking { PlaylistRepository.getChannelsWindow(host.activity, server.url("list.m3u"), "News", 0, 1, false) }.single()
        request.value = newsOne
        host.waitFor { request.value == null && playing() == server.url("n1.m3u8") }
        host.key(KeyEvent.KEYCODE_CHANNEL_UP)
        host.waitFor { playing() == server.url("n2.m3u8") }
    }
}
