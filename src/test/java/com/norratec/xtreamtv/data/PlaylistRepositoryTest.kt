package com.norratec.xtreamtv.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.norratec.xtreamtv.services.SharedPreference
import com.norratec.xtreamtv.utils.encodeChannelKey
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val repo = PlaylistRepository
    private lateinit var server: TestFileServer
    private lateinit var url: String

    @Before
    fun setUp() = runBlocking {
        resetDatabase()
        SharedPreference.init(context)
        server = TestFileServer("epg.xml" to EPG)
        server.files["list.m3u"] = """
            #EXTM3U x-tvg-url="${server.url("epg.xml")}"
            #PLAYLIST:Test List
            #EXTINF:-1 tvg-id="news.one" tvg-logo="http://logo/n1.png" group-title="News" catchup="default" catchup-days="3",News One
            #KODIPROP:inputstream.adaptive.license_type=clearkey
            #KODIPROP:inputstream.adaptive.license_key=0123:4567
            #KODIPROP:inputstream.adaptive.manifest_type=mpd
            #EXTVLCOPT:http-user-agent=TestAgent
            http://streams/n1.m3u8
            #EXTINF:-1 tvg-id="news.two" group-title="News",News, Two
            http://streams/n2.mpd
            #EXTINF:-1 tvg-id="sport" tvg-chno="9" group-title="Sports",Sport HD
            http://streams/s1.m3u8
        """.trimIndent()
        url = server.url("list.m3u")
    }

    @After
    fun tearDown() {
        server.close()
        resetDatabase()
    }

    private suspend fun import() = repo.downloadAndParsePlaylist(context, url, null, false, 0).getOrThrow()

    private suspend fun channel(name: String) =
        repo.getChannelsWindow(context, url, "All Channels", 0, 10, false).single { it.name == name }

    @Test
    fun importingM3uAndXmltvGivesGroupsChannelsAndTodaysProgrammes() = runBlocking {
        val version = repo.dataVersion.value
        val result = import()
        assertEquals("Test List", result.playlistName)
        assertEquals(3, result.count)
        assertEquals(server.url("epg.xml"), result.embeddedEpgUrl)
        assertTrue(repo.downloadAndParseEpg(context, result.embeddedEpgUrl!!).isSuccess)
        assertTrue(repo.dataVersion.value > version)

        assertEquals(listOf("News", "Sports"), repo.getGroups(context, url, false))
        assertEquals(3, repo.getChannelCount(context, url, false, "All Channels"))
        assertEquals(2, repo.getChannelCount(context, url, false, "News"))
        val news = repo.getChannelsWindow(context, url, "News", 0, 10, false)
        assertEquals(listOf("News One", "News, Two"), news.map { it.name })
        val first = news[0]
        assertEquals(listOf("clearkey", "0123:4567", "mpd", "TestAgent"), listOf(first.licenseType, first.licenseKey, first.manifestType, first.userAgent))
        assertEquals("http://logo/n1.png", first.logoUrl)
        // Programmes fill today from midnight to midnight, gaps marked "No Information"
        assertEquals(listOf("No Information", "Morning Show", "No Information", "Late Film", "No Information"), first.programs.map { it.title })
        assertEquals("Headlines", first.programs[1].description)
        assertEquals("http://logo/epg-n2.png", news[1].logoUrl) // falls back to the EPG channel's icon
        assertEquals("9", channel("Sport HD").number)
    }

    @Test
    fun reimportKeepsFavouritesAndHiddenAndBothRoundTrip() = runBlocking {
        import()
        val sport = channel("Sport HD")
        repo.addFavoriteChannel(context, url, sport)
        repo.hideChannel(context, url, channel("News One"))
        repo.hideGroup(context, url, "News")
        assertTrue(repo.updatePlaylist(context, repo.getSavedPlaylists(context).single()).isSuccess)

        assertTrue(repo.isFavoriteChannel(context, url, sport.streamUrl))
        assertEquals(listOf("Sport HD"), repo.getChannelsWindow(context, url, "Favorites", 0, 10, false).map { it.name })
        assertTrue(repo.isChannelHidden(context, url, "http://streams/n1.m3u8"))
        assertEquals(listOf("News One"), repo.getHiddenChannels(context, url, false).map { it.name })
        assertEquals(listOf("News"), repo.getHiddenGroups(context, url))

        repo.removeFavoriteChannel(context, url, sport)
        repo.unhideChannel(context, url, channel("News One"))
        repo.unhideGroup(context, url, "News")
        assertFalse(repo.isFavoriteChannel(context, url, sport.streamUrl))
        assertEquals(0, repo.getChannelCount(context, url, false, "Favorites"))
        assertFalse(repo.isChannelHidden(context, url, "http://streams/n1.m3u8"))
        assertFalse(repo.isGroupHidden(context, url, "News"))
    }

    @Test
    fun searchKeyAndNumberFindChannels() = runBlocking {
        import()
        assertEquals(listOf("Sport HD" to url), repo.searchChannels("port", context).map { it.first.name to it.second })
        val sport = channel("Sport HD")
        val key = encodeChannelKey(sport.groupOrder, sport.name, sport.groupName)
        assertEquals(sport.streamUrl, repo.findChannelByKey(context, url, key)?.streamUrl)
        assertEquals("News One", repo.findChannelByNumber(context, url, 0)?.name)
    }

    @Test
    fun updatingASavedEpgSourceSucceeds() = runBlocking {
        assertTrue(repo.downloadAndParseEpg(context, server.url("epg.xml")).isSuccess)
        assertTrue(repo.updateEpg(context, repo.getSavedEpgSources(context).single()).isSuccess)
        assertEquals(1, repo.getSavedEpgSources(context).size)
    }

    @Test
    fun xmltvOffsetsCountAndTheEpgSourceCoveringMoreWins() = runBlocking {
        val xml = """<tv><programme channel="a" start="20250101120000 +0100" stop="20250101130000 +0100"><title>T</title></programme>
            <programme channel="a" start="20250101130000 +0100"><title>No stop</title></programme></tv>"""
        val (_, programs) = repo.parseEpgXmlFull(xml.byteInputStream(), 7)
        assertEquals(listOf(1735729200000L to 1735732800000L), programs.map { it.startTime to it.endTime })

        import()
        server.files["wide.xml"] = """<tv><programme channel="news.one" start="${xmltvToday(1)}" stop="${xmltvToday(23)}"><title>All Day</title></programme></tv>"""
        assertTrue(repo.downloadAndParseEpg(context, server.url("epg.xml")).isSuccess)
        assertTrue(repo.downloadAndParseEpg(context, server.url("wide.xml")).isSuccess)
        assertEquals(listOf("No Information", "All Day", "No Information"), channel("News One").programs.map { it.title })
    }

    @Test
    fun importRefusesAnEmptyPlaylist() = runBlocking {
        server.files["list.m3u"] = "#EXTM3U\n"
        assertTrue(repo.downloadAndParsePlaylist(context, url, null, false, 0).isFailure)
        assertTrue(repo.getSavedPlaylists(context).isEmpty())
    }

    private val EPG get() = """
        <?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="news.one"><display-name>News One</display-name></channel>
          <channel id="news.two"><display-name>News Two</display-name><icon src="http://logo/epg-n2.png"/></channel>
          <programme channel="news.one" start="${xmltvToday(6)}" stop="${xmltvToday(8)}"><title>Morning Show</title><desc>Headlines</desc></programme>
          <programme channel="news.one" start="${xmltvToday(20)}" stop="${xmltvToday(22)}"><title>Late Film</title></programme>
        </tv>
    """.trimIndent()
}
