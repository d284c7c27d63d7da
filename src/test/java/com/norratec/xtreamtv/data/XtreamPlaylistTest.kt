/*
 * Runs PlaylistRepository against a local HTTP server, XtreamServerStub, which serves the files of
 * stubs/xtream-example. Robolectric provides the application Context the repository needs. Each
 * test adds playlists through the add helper and then reads back groups, channel windows, saved
 * playlists and channel numbers. Setup and teardown both reset the database, so stored playlists
 * never carry over between tests, and teardown also stops the server.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.norratec.xtreamtv.stubs.XtreamServerStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamPlaylistTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val repo = PlaylistRepository
    /**
     * A new server is built and started with each test instance. Its default port 0 picks a free
     * port, and base carries that port into every URL the assertions expect.
     */
    private val stub = XtreamServerStub(File("stubs/xtream-example")).start()
    private val base = stub.baseUrl

    @Before
    fun setUp() = resetDatabase()

    @After
    fun tearDown() {
        stub.close()
        resetDatabase()
    }

    /**
     * Only the live/VOD flag and the password vary between calls, so a failing call differs from a
     * good one in its credentials alone.
     */
    private suspend fun add(isVod: Boolean, password: String = "demo123") =
        repo.downloadAndParsePlaylist(context, base, "TestUA", isVod, 1, "demo", password)

    @Test
    fun addingLiveThenVodStoresChannelsGroupsStreamUrlsAndEpgUrl() = runBlocking {
        val live = add(isVod = false).getOrThrow()
        assertEquals("$base/xmltv.php?username=demo&password=demo123", live.embeddedEpgUrl)
        assertEquals(listOf("News", "Sports"), repo.getGroups(context, base, false))
        val news = repo.getChannelsWindow(context, base, "News", 0, 10, false)
        assertEquals(listOf("News One", "News Two"), news.map { it.name })
        assertEquals("$base/live/demo/demo123/101.ts", news[0].streamUrl)
        // The second news channel has no tvg id, which is kept as null rather than an empty
        // string.
        assertEquals(listOf("news.one", null), news.map { it.tvgId })
        assertEquals("101", news[0].streamId)
        assertTrue(repo.downloadAndParseEpg(context, live.embeddedEpgUrl!!).isSuccess)

        add(isVod = true).getOrThrow()
        val movies = repo.getChannelsWindow(context, base, "Movies", 0, 10, true)
        assertEquals(listOf("$base/movie/demo/demo123/501.mp4", "$base/movie/demo/demo123/502.mkv"), movies.map { it.streamUrl })
        assertTrue(movies.all { it.isVod })
    }

    @Test
    fun wrongPasswordFailsWithoutTouchingTheStoredPlaylist() = runBlocking {
        add(isVod = false).getOrThrow()
        // The server answers 401 to the wrong password. The checks below show that the earlier
        // import's three channels and its channel number 2 survive the failed second add.
        assertTrue(add(isVod = false, password = "wrong").isFailure)
        val saved = repo.getSavedPlaylists(context).single()
        assertEquals(3, saved.channelCount)
        assertEquals("$base/live/demo/demo123/201.ts", repo.findChannelByNumber(context, base, 2)?.streamUrl)
    }
}
