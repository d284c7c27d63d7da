/*
 * Gathers the data layer behind one object. Playlist, channel, favourite and EPG management mostly
 * hands off to package-level functions or to the PlaylistRepository* function classes. The parsers
 * here turn M3U text, Xtream Codes JSON and XMLTV streams into database rows. selectBestEpgSource
 * and normalizeEpgData shape the guide when a channel window is built. Writes bump a private
 * counter that is exposed as dataVersion, which observers collect to know when to reload. Blocking
 * network and database work moves to Dispatchers.IO through withContext, either around a direct
 * call or by passing a function class as the block, and one OkHttpClient serves every download.
 */
package com.norratec.xtreamtv.data

import android.content.Context
import android.util.Xml
import com.norratec.xtreamtv.data.local.AppDatabase
import com.norratec.xtreamtv.data.local.ChannelEntity
import com.norratec.xtreamtv.data.local.EpgChannelEntity
import com.norratec.xtreamtv.data.local.EpgProgramEntity
import com.norratec.xtreamtv.services.SharedPreference
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.xmlpull.v1.XmlPullParser

/**
 * The data layer's one entry point: playlists, channels, favourites, hidden items and EPG sources.
 * Most members hand on to the functions in the files beside this one (named by their package where
 * a member has the same name); every write ends in [notifyDataChanged].
 */
object PlaylistRepository {

    /**
     * Inside this object, only notifyDataChanged changes the counter. Its value means nothing
     * beyond differing from the last one an observer saw.
     */
    private val changeCounter = MutableStateFlow(0L)

    /** Moves on by one after every data change; the live section and settings reload on it. */
    val dataVersion: StateFlow<Long> = changeCounter.asStateFlow()

    /**
     * update applies the increment atomically, so simultaneous calls each add one. A collector may
     * still see only the latest value, because StateFlow conflates.
     */
    fun notifyDataChanged() = changeCounter.update { it + 1 }

    /**
     * One client for every request here, so connections and its thread pool are shared. No
     * timeouts are set in this object, so OkHttp's defaults apply.
     */
    private val http = OkHttpClient()

    /**
     * Group name given to M3U entries without a group-title, and to Xtream streams whose category
     * id is missing or not in the category list.
     */
    private const val NO_GROUP = "Uncategorized"

    // --- Playlists ---

    suspend fun downloadAndParsePlaylist(
        context: Context,
        playlistUrl: String,
        userAgent: String?,
        isVod: Boolean,
        type: Int,
        username: String? = null,
        password: String? = null,
        macAddress: String? = null,
        deviceId: String? = null,
        deviceId2: String? = null,
        serialNumber: String? = null
    ): Result<PlaylistResult> = withContext(Dispatchers.IO) {
        // The full package name reaches the top-level function of the same name. Without it this
        // member would call itself and recurse forever; the same holds for every same-named
        // delegation below.
        com.norratec.xtreamtv.data.downloadAndParsePlaylist(
            context, playlistUrl, userAgent, isVod, type, username, password, macAddress, deviceId, deviceId2, serialNumber
        )
    }

    /**
     * Not wrapped in withContext here, so the choice of dispatcher is left to the called function.
     */
    suspend fun updatePlaylist(context: Context, metadata: PlaylistMetadata): Result<Boolean> =
        com.norratec.xtreamtv.data.updatePlaylist(context, metadata)

    suspend fun updatePlaylistName(context: Context, playlistId: Long, newName: String) {
        AppDatabase.getDatabase(context).dao().updatePlaylistName(playlistId, newName)
        // Called after the update finishes, so a reload triggered by dataVersion reads the new
        // name.
        notifyDataChanged()
    }

    suspend fun updatePlaylistDetails(context: Context, playlistId: Long, newName: String, newUserAgent: String) =
        com.norratec.xtreamtv.data.updatePlaylistDetails(context, playlistId, newName, newUserAgent)

    suspend fun enablePlaylist(context: Context, id: Long) = togglePlaylist(context, id, true)

    suspend fun disablePlaylist(context: Context, id: Long) = togglePlaylist(context, id, false)

    /**
     * The class instance is the withContext block: withContext invokes it with a CoroutineScope on
     * Dispatchers.IO and returns once it finishes. The other function classes below follow the
     * same pattern.
     */
    suspend fun clearPlaylistData(context: Context, metadata: PlaylistMetadata) =
        withContext(Dispatchers.IO, PlaylistRepositoryClearPlaylistData(context, metadata))

    suspend fun deletePlaylist(context: Context, metadata: PlaylistMetadata) =
        withContext(Dispatchers.IO, PlaylistRepositoryDeletePlaylist(context, metadata))

    /** Every playlist, TV and VOD, enabled or not. */
    suspend fun getSavedPlaylists(context: Context): List<PlaylistMetadata> = com.norratec.xtreamtv.data.getSavedPlaylists(context)

    suspend fun getSavedTvPlaylists(context: Context): List<PlaylistMetadata> = com.norratec.xtreamtv.data.getSavedTvPlaylists(context)

    suspend fun getSavedVodPlaylists(context: Context): List<PlaylistMetadata> = com.norratec.xtreamtv.data.getSavedVodPlaylists(context)

    suspend fun getEnabledTvPlaylists(context: Context): List<PlaylistMetadata> = com.norratec.xtreamtv.data.getEnabledTvPlaylists(context)

    suspend fun getEnabledVodPlaylists(context: Context): List<PlaylistMetadata> = com.norratec.xtreamtv.data.getEnabledVodPlaylists(context)

    suspend fun isPlaylistActive(context: Context, playlistUrl: String): Boolean =
        com.norratec.xtreamtv.data.isPlaylistActive(context, playlistUrl)

    // --- Channels ---

    /** The playlist's group names in playlist order, hidden groups included (see [getHiddenGroups]). */
    suspend fun getGroups(context: Context, playlistUrl: String, isVod: Boolean): List<String> {
        val dao = AppDatabase.getDatabase(context).dao()
        // An unknown playlist URL gives an empty list, as it does in getChannelsWindow.
        val playlist = dao.getPlaylistByUrl(playlistUrl) ?: return emptyList()
        // isVod must be given here, unlike the nullable flag of getChannelsWindow, so the
        // playlist's own flag is never the default.
        return dao.getGroups(playlist.id, isVod)
    }

    suspend fun getChannelCount(context: Context, playlistUrl: String, isVodSection: Boolean?, groupName: String): Int =
        com.norratec.xtreamtv.data.getChannelCount(context, playlistUrl, isVodSection, groupName)

    /**
     * Parameters arrive as offset, then limit, and go on as limit, then offset, with isVod moved
     * to third place, to match the package function. A swap made while editing either signature
     * would page wrongly without any error.
     */
    suspend fun getChannelsWindow(
        context: Context,
        playlistUrl: String,
        groupName: String,
        offset: Int,
        limit: Int,
        isVod: Boolean?
    ): List<EpgChannel> = com.norratec.xtreamtv.data.getChannelsWindow(context, playlistUrl, isVod, groupName, limit, offset)

    suspend fun findChannelByKey(context: Context, playlistUrl: String, channelKey: String): EpgChannel? =
        com.norratec.xtreamtv.data.findChannelByKey(context, playlistUrl, channelKey)

    suspend fun findChannelByNumber(context: Context, playlistUrl: String, number: Int): EpgChannel? =
        com.norratec.xtreamtv.data.findChannelByNumber(context, playlistUrl, number)

    suspend fun searchChannels(query: String, context: Context): List<Pair<EpgChannel, String>> =
        com.norratec.xtreamtv.data.searchChannels(query, context)

    // --- Favourites and hidden items ---

    suspend fun addFavoriteChannel(context: Context, playlistUrl: String, channel: EpgChannel) =
        withContext(Dispatchers.IO, PlaylistRepositoryAddFavoriteChannel(context, playlistUrl, channel))

    suspend fun removeFavoriteChannel(context: Context, playlistUrl: String, channel: EpgChannel) =
        com.norratec.xtreamtv.data.removeFavoriteChannel(context, playlistUrl, channel)

    suspend fun isFavoriteChannel(context: Context, playlistUrl: String, streamUrl: String): Boolean =
        com.norratec.xtreamtv.data.isFavoriteChannel(context, playlistUrl, streamUrl)

    suspend fun hideChannel(context: Context, playlistUrl: String, channel: EpgChannel) =
        com.norratec.xtreamtv.data.hideChannel(context, playlistUrl, channel)

    suspend fun unhideChannel(context: Context, playlistUrl: String, channel: EpgChannel) =
        com.norratec.xtreamtv.data.unhideChannel(context, playlistUrl, channel)

    suspend fun isChannelHidden(context: Context, playlistUrl: String, streamUrl: String): Boolean =
        com.norratec.xtreamtv.data.isChannelHidden(context, playlistUrl, streamUrl)

    suspend fun getHiddenChannels(context: Context, playlistUrl: String, isVod: Boolean): List<EpgChannel> =
        com.norratec.xtreamtv.data.getHiddenChannels(context, playlistUrl, isVod)

    suspend fun hideGroup(context: Context, playlistUrl: String, groupName: String) =
        com.norratec.xtreamtv.data.hideGroup(context, playlistUrl, groupName)

    suspend fun unhideGroup(context: Context, playlistUrl: String, groupName: String) =
        com.norratec.xtreamtv.data.unhideGroup(context, playlistUrl, groupName)

    suspend fun isGroupHidden(context: Context, playlistUrl: String, groupName: String): Boolean =
        com.norratec.xtreamtv.data.isGroupHidden(context, playlistUrl, groupName)

    suspend fun getHiddenGroups(context: Context, playlistUrl: String): List<String> =
        com.norratec.xtreamtv.data.getHiddenGroups(context, playlistUrl)

    // --- EPG sources ---

    suspend fun downloadAndParseEpg(context: Context, epgUrl: String): Result<Boolean> = withContext(Dispatchers.IO) {
        // The package function takes the URL before the context, the reverse of this member's
        // order.
        com.norratec.xtreamtv.data.downloadAndParseEpg(epgUrl, context)
    }

    /**
     * Only the metadata's URL is used, so a refresh is the same download and parse as adding the
     * source.
     */
    suspend fun updateEpg(context: Context, metadata: EpgSourceMetadata): Result<Boolean> =
        downloadAndParseEpg(context, metadata.url)

    suspend fun updateEpgName(context: Context, epgId: Long, newName: String) =
        com.norratec.xtreamtv.data.updateEpgName(context, epgId, newName)

    suspend fun enableEpgSource(context: Context, id: Long) = toggleEpgSource(context, id, true)

    suspend fun disableEpgSource(context: Context, id: Long) = toggleEpgSource(context, id, false)

    suspend fun clearEpgData(context: Context, metadata: EpgSourceMetadata) =
        withContext(Dispatchers.IO, PlaylistRepositoryClearEpgData(context, metadata))

    suspend fun deleteEpgSource(context: Context, metadata: EpgSourceMetadata) =
        withContext(Dispatchers.IO, PlaylistRepositoryDeleteEpgSource(context, metadata))

    suspend fun getSavedEpgSources(context: Context): List<EpgSourceMetadata> = com.norratec.xtreamtv.data.getSavedEpgSources(context)

    // --- Downloads ---

    /** The body of [url] as a stream that the caller closes; an HTTP error status throws. */
    suspend fun downloadStream(url: String): InputStream = withContext(Dispatchers.IO) {
        // Uses the global user agent from SharedPreference, not a caller-supplied one as
        // downloadString does.
        val response = http.newCall(Request.Builder().url(url).header("User-Agent", SharedPreference.userAgent).build()).execute()
        if (!response.isSuccessful) {
            // The response is closed before throwing, because the caller never receives it and
            // could not close it.
            response.close()
            throw IOException("HTTP ${response.code} for $url")
        }
        // The connection stays open until the returned stream is closed.
        response.body!!.byteStream()
    }

    /** The text of [url] and the file name the server gives it (Content-Disposition), if any. */
    suspend fun downloadString(url: String, userAgent: String): Pair<String, String?> = withContext(Dispatchers.IO) {
        // use closes the response on every path, including the throw below, after the body has
        // been read fully into memory.
        http.newCall(Request.Builder().url(url).header("User-Agent", userAgent).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            // A header of attachment; filename="news.m3u" gives "news", and filename=list with no
            // quotes gives "list". With no header, or no filename in it, the name is null.
            val fileName = response.header("Content-Disposition")
                ?.let { Regex("filename=\"?([^\";]+)").find(it)?.groupValues?.get(1) }
                ?.substringBeforeLast('.')
            response.body!!.string() to fileName
        }
    }

    /** A display name from a URL: its last path segment without extension, else its host. */
    fun urlToName(url: String): String? {
        // Any URI syntax error, such as a space inside the URL, gives null instead of throwing.
        val uri = try { URI(url.trim()) } catch (e: Exception) { return null }
        val segment = uri.path?.trimEnd('/')?.substringAfterLast('/')?.substringBeforeLast('.')
        return segment?.takeIf { it.isNotBlank() } ?: uri.host?.takeIf { it.isNotBlank() }
    }

    // --- M3U ---

    /** The `#PLAYLIST:` title of an M3U file. */
    fun extractPlaylistName(content: String): String? = content.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.startsWith("#PLAYLIST:", ignoreCase = true) }
        ?.substring("#PLAYLIST:".length)?.trim()?.takeIf { it.isNotEmpty() }

    /** The first URL of the `#EXTM3U x-tvg-url="..."` attribute. */
    fun extractXTvgUrl(content: String): String? {
        // Only the first #EXTM3U line is examined.
        val header = content.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("#EXTM3U", ignoreCase = true) } ?: return null
        // The attribute name matches in any case. An empty attribute value ends with no usable
        // entry and gives null below.
        val value = Regex("x-tvg-url=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(header)?.groupValues?.get(1) ?: return null
        // A value of " ,a.xml,b.xml" gives "a.xml": blank entries are skipped and only the first
        // real one is returned.
        return value.split(',').map { it.trim() }.firstOrNull { it.isNotEmpty() }
    }

    /**
     * One channel per stream line: the `#EXTINF` before it gives the name (after the first comma
     * outside quotes), tvg-id, tvg-name, tvg-logo, group-title, tvg-chno as number and the catch-up
     * attributes; `#KODIPROP` gives the licence type, licence key and manifest type, `#EXTVLCOPT` the
     * user agent and cookie. groupOrder is the 1-based position in the file, and channels without
     * their own user agent take [userAgent].
     */
    fun parseM3uToChannels(content: String, playlistId: Long, userAgent: String, isVod: Boolean): List<ChannelEntity> {
        // Channels come out in stream-line order, and their list size sets the 1-based position of
        // the next one.
        val channels = mutableListOf<ChannelEntity>()
        // Holds the latest #EXTINF line until a stream line uses it; a second #EXTINF before any
        // stream line replaces the first.
        var info: String? = null
        // Collects #KODIPROP and #EXTVLCOPT keys for the next stream only; a repeated key
        // overwrites the earlier value.
        val props = mutableMapOf<String, String>()
        for (rawLine in content.lineSequence()) {
            val line = rawLine.trim()
            when {
                line.isEmpty() -> {}
                line.startsWith("#EXTINF", ignoreCase = true) -> info = line
                line.startsWith("#KODIPROP:", ignoreCase = true) || line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                    // A property line without '=' is skipped. limit = 2 keeps any later '=' in the
                    // value, so license_key=abc=def stores "abc=def". continue moves on to the
                    // next line of the for loop.
                    val (key, value) = line.substringAfter(':').split('=', limit = 2).takeIf { it.size == 2 } ?: continue
                    // "inputstream.adaptive.license_type" is kept as "license_type"
                    props[key.trim().substringAfterLast('.').lowercase()] = value.trim()
                }
                // Every other directive is ignored, so it cannot be mistaken for a stream URL.
                line.startsWith("#") -> {}
                else -> {
                    // A stream line without an #EXTINF before it is still added. With no
                    // attributes and no title, its name falls back to the URL itself.
                    val extinf = info ?: ""
                    // The scan skips commas inside quoted values, as in group-title="News, Local".
                    // The first comma outside quotes separates the attributes from the display
                    // name.
                    var inQuotes = false
                    var comma = -1
                    for ((i, c) in extinf.withIndex()) {
                        if (c == '"') inQuotes = !inQuotes else if (c == ',' && !inQuotes) { comma = i; break }
                    }
                    // Attributes are read only from the text before that comma, with lowercased
                    // names; a repeated attribute keeps its last value.
                    val attrs = Regex("([A-Za-z0-9_-]+)=\"([^\"]*)\"")
                        .findAll(if (comma >= 0) extinf.substring(0, comma) else extinf)
                        .associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
                    // With no comma outside quotes the title is empty, and the name falls back to
                    // tvg-name, then to the URL.
                    val title = if (comma >= 0) extinf.substring(comma + 1).trim() else ""
                    // For example, a third stream with tvg-chno="x" gets number 3, because the
                    // text does not parse as an integer and the position is used instead.
                    val position = channels.size + 1
                    channels += ChannelEntity(
                        playlistId = playlistId,
                        channelName = title.ifEmpty { attrs["tvg-name"]?.ifEmpty { null } ?: line },
                        streamUrl = line,
                        groupName = attrs["group-title"]?.ifEmpty { null } ?: NO_GROUP,
                        groupOrder = position,
                        number = attrs["tvg-chno"]?.toIntOrNull() ?: position,
                        logoUrl = attrs["tvg-logo"]?.ifEmpty { null },
                        tvgId = attrs["tvg-id"]?.ifEmpty { null },
                        tvgName = attrs["tvg-name"]?.ifEmpty { null },
                        isVod = isVod,
                        licenseType = props["license_type"],
                        licenseKey = props["license_key"],
                        userAgent = props["http-user-agent"] ?: userAgent,
                        cookie = props["http-cookie"],
                        manifestType = props["manifest_type"]?.lowercase(),
                        catchupType = attrs["catchup"]?.ifEmpty { null },
                        catchupDays = attrs["catchup-days"]?.toIntOrNull() ?: 0,
                        catchupSource = attrs["catchup-source"]?.ifEmpty { null }
                    )
                    // Both are reset so that one stream's attributes and properties never carry
                    // over to the next stream line.
                    info = null
                    props.clear()
                }
            }
        }
        return channels
    }

    // --- Xtream Codes ---

    /**
     * Live or VOD streams from an Xtream Codes server's player API. A refused login (an error
     * status, or an object where a list belongs) or an unreachable server throws.
     */
    suspend fun parseXtreamApi(
        serverUrl: String,
        username: String,
        password: String,
        isVod: Boolean,
        playlistId: Long,
        userAgent: String
    ): List<ChannelEntity> = withContext(Dispatchers.IO) {
        // Removes one trailing slash, so the URLs built below have a single slash before
        // player_api.php or the stream path.
        val base = serverUrl.trim().removeSuffix("/")
        val kind = if (isVod) "vod" else "live"
        fun call(action: String): JSONArray {
            // The credentials are URL-encoded in this query string, while the stream paths below
            // insert them as given.
            val url = "$base/player_api.php?username=${URLEncoder.encode(username, "UTF-8")}" +
                    "&password=${URLEncoder.encode(password, "UTF-8")}&action=$action"
            val body = http.newCall(Request.Builder().url(url).header("User-Agent", userAgent).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Xtream login refused (HTTP ${response.code})")
                response.body!!.string()
            }
            // A JSON object or any other top-level value that is not an array fails the cast and
            // becomes the refused-login IOException. Malformed or empty JSON throws JSONException
            // from nextValue instead.
            return JSONTokener(body).nextValue() as? JSONArray ?: throw IOException("Xtream login refused")
        }
        // A missing key, a JSON null or a blank value all give null. optString turns numbers into
        // their text, so an id of 12 becomes "12".
        fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).trim().ifEmpty { null }

        // Categories are fetched before streams so that each stream's category_id can be looked
        // up.
        val categoryList = call("get_${kind}_categories")
        // Duplicate category ids keep the last name. A category without an id is stored under the
        // null key, which a stream without category_id then matches.
        val categories = (0 until categoryList.length()).map { categoryList.getJSONObject(it) }
            .associate { it.text("category_id") to it.text("category_name") }
        val streams = call("get_${kind}_streams")
        (0 until streams.length()).map { i ->
            val stream = streams.getJSONObject(i)
            // A stream without stream_id gets an empty id, so its URL path ends in just the
            // extension.
            val id = stream.text("stream_id") ?: ""
            val name = stream.text("name") ?: id
            // VOD id 77 with container mkv gives "movie/user/pass/77.mkv"; live id 12 gives
            // "live/user/pass/12.ts". VOD without a container_extension uses mp4.
            val path = if (isVod) "movie/$username/$password/$id.${stream.text("container_extension") ?: "mp4"}"
                else "live/$username/$password/$id.ts"
            // groupOrder follows the server's list order, and number falls back to that same
            // position when num is missing or not an integer.
            ChannelEntity(
                playlistId = playlistId,
                channelName = name,
                streamUrl = "$base/$path",
                groupName = categories[stream.text("category_id")] ?: NO_GROUP,
                groupOrder = i + 1,
                number = stream.text("num")?.toIntOrNull() ?: (i + 1),
                logoUrl = stream.text("stream_icon"),
                tvgId = stream.text("epg_channel_id"),
                tvgName = name,
                isVod = isVod,
                streamId = id,
                userAgent = userAgent
            )
        }
    }

    // --- XMLTV ---

    /**
     * XMLTV `<channel>` and `<programme>` elements as rows tagged with [epgId]. A programme without
     * a readable start or stop is skipped. Closes [input].
     */
    fun parseEpgXmlFull(input: InputStream, epgId: Long): Pair<List<EpgChannelEntity>, List<EpgProgramEntity>> = input.use {
        // One pass over the stream. The variables below hold the current channel or programme
        // element, and are reset each time a new one starts.
        val parser = Xml.newPullParser()
        // A null encoding lets the parser detect the encoding from the stream.
        parser.setInput(it, null)
        val channels = mutableListOf<EpgChannelEntity>()
        val programs = mutableListOf<EpgProgramEntity>()
        // Keeps the first text of each child tag within the current element.
        val texts = mutableMapOf<String, String>()
        var id: String? = null
        var icon: String? = null
        var start: Long? = null
        var stop: Long? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "channel", "programme" -> {
                        // Channels name themselves with the id attribute, programmes with channel.
                        // If that attribute is missing, id is null and the element is skipped when
                        // it ends.
                        id = parser.getAttributeValue(null, if (parser.name == "channel") "id" else "channel")
                        // start and stop are read for channels too, where they are normally absent
                        // and simply stay null.
                        start = parseXmltvTime(parser.getAttributeValue(null, "start"))
                        stop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                        texts.clear()
                        icon = null
                    }
                    "icon" -> if (icon == null) icon = parser.getAttributeValue(null, "src")
                    "display-name", "title", "desc", "category" -> {
                        val tag = parser.name
                        // nextText leaves the parser on the child's end tag, so the END_TAG branch
                        // never sees these tags.
                        val text = parser.nextText().trim()
                        // For example, two title elements in different languages keep the first
                        // one.
                        if (tag !in texts) texts[tag] = text
                    }
                }
            } else if (parser.eventType == XmlPullParser.END_TAG) {
                // id stays set after an element ends, so other end tags also pass this check and
                // fall through, because their names match neither branch.
                val channelId = id ?: continue
                if (parser.name == "channel") {
                    // A channel without display-name takes its id as the name.
                    channels += EpgChannelEntity(epgId = epgId, channelId = channelId, displayName = texts["display-name"] ?: channelId, logoUrl = icon)
                } else if (parser.name == "programme") {
                    // A programme without a readable start or stop is dropped, with no error.
                    val s = start ?: continue
                    val e = stop ?: continue
                    programs += EpgProgramEntity(
                        epgId = epgId, channelTvgId = channelId, title = texts["title"] ?: "",
                        description = texts["desc"] ?: "", startTime = s, endTime = e,
                        category = texts["category"] ?: "", logoUrl = icon
                    )
                }
            }
        }
        channels to programs
    }

    /** "20240101120000 +0100" (no offset means UTC) in epoch ms; null when unreadable. */
    private fun parseXmltvTime(value: String?): Long? {
        val v = value?.trim() ?: return null
        // Everything after the first 14 characters is the offset. "20240101120000+0100" without a
        // space also works, because a space is inserted before parsing.
        val offset = v.drop(14).trim()
        // Locale.US keeps digit parsing independent of the device's locale.
        val format = SimpleDateFormat(if (offset.isEmpty()) "yyyyMMddHHmmss" else "yyyyMMddHHmmss Z", Locale.US)
        // The UTC zone governs only stamps without an offset; with Z, the offset in the text
        // decides.
        format.timeZone = TimeZone.getTimeZone("UTC")
        // Text shorter than 14 digits fails with ParseException and gives null. SimpleDateFormat
        // is lenient by default, so a month of 13 rolls over instead of failing.
        return try { format.parse(if (offset.isEmpty()) v.take(14) else "${v.take(14)} $offset")?.time } catch (e: ParseException) { null }
    }

    /** Of one channel's programmes, those of the EPG source that covers the most time. */
    fun selectBestEpgSource(programs: List<EpgProgramEntity>): List<EpgProgramEntity> {
        val bySource = programs.groupBy { it.epgId }
        // Programs from one source, or none at all, are returned unchanged.
        if (bySource.size <= 1) return programs
        // For example, a source with three programs covering 6 hours loses to one covering 20
        // hours. Overlapping programs count twice, and on a tie maxBy keeps the source that
        // appeared first.
        return bySource.values.maxBy { list -> list.sumOf { it.endTime - it.startTime } }
    }

    /**
     * Programmes in start order, cut to [dayStart]..[dayEnd] and to each other where they overlap,
     * with "No Information" filling the gaps; an empty list stays empty.
     */
    fun normalizeEpgData(programs: List<EpgProgram>, dayStart: Long, dayEnd: Long): List<EpgProgram> {
        if (programs.isEmpty()) return programs
        fun gap(from: Long, to: Long) = EpgProgram("No Information", "No program information", from, to, null, null)
        val result = mutableListOf<EpgProgram>()
        // The cursor starts at dayStart, so anything before the day is clipped.
        var cursor = dayStart
        for (program in programs.sortedBy { it.startTime }) {
            // Starting at the cursor trims a program's overlap with the one placed before it.
            val start = maxOf(program.startTime, cursor)
            val end = minOf(program.endTime, dayEnd)
            // Skips programs that fall wholly before the cursor or after dayEnd, and those of zero
            // length.
            if (end <= start) continue
            if (start > cursor) result += gap(cursor, start)
            result += program.copy(startTime = start, endTime = end)
            // With a day of 0 to 24 hours and programs at 1–3 h and 2–5 h, the result is a gap
            // from 0 to 1, the first from 1 to 3, the second from 3 to 5, and a gap from 5 to 24.
            cursor = end
        }
        // Fills the rest of the day after the last program, so any non-empty result spans dayStart
        // to dayEnd exactly.
        if (cursor < dayEnd) result += gap(cursor, dayEnd)
        return result
    }
}
