/*
 * Robolectric tests of playback. playChannel must turn a channel's "url|headers" stream string
 * into an ExoPlayer media item with the bare URI, the HLS MIME type, those request headers and a
 * ClearKey license. The fullscreen VOD player must seek on D-pad keys and store the chosen aspect
 * ratio. An audio track row must set a track override. Each test builds its own player with
 * buildExoPlayer, shows Compose UI in a ComposeHost and releases the player before it ends.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.TestFileServer
import com.norratec.xtreamtv.data.resetDatabase
import android.view.KeyEvent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.ui.AspectRatioFrameLayout
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.services.SharedPreference
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @After
    fun tearDown() {
        // The default cookie handler is JVM-wide, so one set during a test would otherwise stay in
        // place for the next.
        java.net.CookieHandler.setDefault(null)
        closeHosts()
    }

    /**
     * Reads a field, private ones too, by reflection, so the test can reach ExoPlayer internals
     * that have no public getter. declaredFields lists only one class's own fields, hence the walk
     * up the superclasses. A name found nowhere throws IllegalStateException.
     */
    private fun field(obj: Any, name: String): Any? {
        var c: Class<*>? = obj.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(obj) }
            c = c.superclass
        }
        error("no field $name in ${obj.javaClass}")
    }

    @Test
    fun playChannelSetsUriMimeHeadersAndClearKey() {
        val server = TestFileServer("live/1.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:10\n")
        val host = ComposeHost {}
        val player = buildExoPlayer(host.activity)
        val kid = "0123456789abcdef0123456789abcdef"
        val channel = EpgChannel(
            1, null, "1", "News", "G", 1, null,
            "${server.url("live/1.m3u8")}|User-Agent=TestAgent/1&Referer=http://ref.test/", emptyList(),
            licenseType = "org.w3.clearkey", licenseKey = "$kid:fedcba9876543210fedcba9876543210"
        )
        playChannel(host.activity, player, channel)

        // The media item keeps only the part before '|', so the header suffix never reaches the
        // URI.
        val item = player.currentMediaItem!!.localConfiguration!!
        assertEquals(server.url("live/1.m3u8"), item.uri.toString())
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType)
        host.waitFor { server.requests.isNotEmpty() }
        val headers = server.requests.first().second
        assertEquals("TestAgent/1", headers.getFirst("User-Agent"))
        assertEquals("http://ref.test/", headers.getFirst("Referer"))

        // The DRM callback is reached through the player's first media source holder, the source
        // it wraps and that source's DRM session manager. These private field names tie the test
        // to ExoPlayer's internals.
        val holder = (field(player, "mediaSourceHolderSnapshots") as List<*>).first()!!
        val source = field(field(holder, "mediaSource")!!, "mediaSource")!!
        val callback = field(field(source, "drmSessionManager")!!, "callback") as MediaDrmCallback
        val license = String(callback.executeKeyRequest(C.CLEARKEY_UUID, ExoMediaDrm.KeyRequest(ByteArray(0), "")).data)
        // ClearKey JSON names key ids in unpadded base64url of the raw bytes. The 32 hex digits
        // split into 16 pairs, each parsed as one byte, and 16 bytes encode to 22 characters.
        val kidB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(kid.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        assertTrue(license, license.contains("\"kid\":\"$kidB64\""))

        // A stream forced to HLS that isn't HLS is loaded again with its format sniffed, through
        // the same headers.
        server.files["live/2.m3u8"] = "not a playlist"
        playChannel(host.activity, player, channel.copy(id = 2, streamUrl = channel.streamUrl.replace("1.m3u8", "2.m3u8")))
        fun agents() = server.requests.filter { it.first == "live/2.m3u8" }.map { it.second.getFirst("User-Agent") }
        host.waitFor { agents().size >= 2 }
        assertEquals(listOf("TestAgent/1", "TestAgent/1"), agents().take(2))
        player.release()
        server.close(); resetDatabase()
    }

    @Test
    fun fullscreenVodSeeksAndAspectRatioIsSaved() {
        val player = buildExoPlayer(testApp())
        val vod = EpgChannel(2, null, "2", "Film", "Movies", 1, null, "http://127.0.0.1:9/film.mp4", emptyList(), isVod = true)
        val host = ComposeHost {
            FullscreenPlayer(vod, player, false, null, SharedPreference.getResizeMode(), {}, {}, {}, { _, _ -> null })
        }
        player.setMediaItem(MediaItem.fromUri(vod.streamUrl))
        host.pump()
        val before = player.currentPosition
        // DPAD_RIGHT must move 10 000 ms ahead, for example from 0 to 10 000, read right after the
        // key.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(before + 10_000, player.currentPosition)

        // A center key down with no up, then a repeated one, as a held key sends; the "Aspect
        // Ratio" entry clicked next has to be shown after this.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER, up = false)
        host.key(KeyEvent.KEYCODE_DPAD_CENTER, repeat = 1)
        host.click("Aspect Ratio")
        host.click("Zoom")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, SharedPreference.getResizeMode())
        player.release()
    }

    @Test
    fun choosingAnAudioTrackSetsTheOverride() {
        val player = buildExoPlayer(testApp())
        fun audio(id: String, lang: String) =
            Format.Builder().setId(id).setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage(lang).setChannelCount(2).build()
        val group = Tracks.Group(TrackGroup(audio("a1", "en"), audio("a2", "de")), false,
            intArrayOf(C.FORMAT_HANDLED, C.FORMAT_HANDLED), booleanArrayOf(true, false))
        val items = (0 until 2).map { TrackInfo(group, it, group.getTrackFormat(it), group.isTrackSelected(it)) }
        var closed = false
        val host = ComposeHost {
            val row = TrackSelectionItem(items, C.TRACK_TYPE_AUDIO, false, player) { closed = true }
            LazyColumn { items(items.size) { row(this, it) } }
        }
        // The "de" track is labelled with its language name, so clicking "German" picks index 1.
        host.click("German")
        assertEquals(listOf(1), player.trackSelectionParameters.overrides[group.mediaTrackGroup]!!.trackIndices)
        assertTrue(closed)
        player.release()
    }
}
