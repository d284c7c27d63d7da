/*
 * Keeps the app's settings and saved lists in one private SharedPreferences file, through a
 * singleton that init must set up before any other call, because prefs is lateinit. Favorite apps,
 * all-apps order and home row order are stored as comma-joined id strings. Recent channels are
 * stored as a JSON array, and the home channel selection as a string set. Two Compose state
 * counters let the UI react to changes. Player and update setters bump settingsChangeTrigger.
 * Favorite, visibility and recent-channel changes bump homeContentVersion, so composables that
 * read either value recompose.
 */
package com.norratec.xtreamtv.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.media3.ui.AspectRatioFrameLayout
import com.norratec.xtreamtv.models.AppItemData
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object SharedPreference {
    
    private const val PREF_NAME = "app_prefs"
    private const val KEY_RECENT_TV_CHANNELS = "recent_tv_channels_list"
    private const val FAVORITE_APPS_KEY = "favorite_apps"
    private const val ALL_APPS_ORDER_KEY = "all_apps_order"
    private const val KEY_PLAYLIST_URL = "playlist_url"

    private const val KEY_SELECTED_CHANNELS = "selected_home_channels"
    private const val KEY_LAST_GROUP = "last_selected_group"
    private const val KEY_PREBUFFER = "player_prebuffer_ms"
    private const val KEY_AUTO_HIDE_DURATION = "player_autohide_ms"
    private const val KEY_AUDIO_LANGUAGE = "player_audio_language"
    private const val KEY_RESIZE_MODE = "player_resize_mode"
    private const val KEY_LAST_EPG_UPDATE_TIME = "last_epg_update_timestamp"
    private const val KEY_PLAYLIST_UPDATE_INTERVAL = "playlist_update_interval_hours"
    private const val KEY_PLAYLIST_UPDATE_BOOT = "playlist_update_on_boot"
    private const val HOME_ROW_ORDER = "home_row_order"
    private const val KEY_LAST_PLAYLIST_UPDATE_TIME = "last_playlist_update_timestamp"
    private const val KEY_EPG_UPDATE_INTERVAL = "epg_update_interval_hours"
    private const val KEY_EPG_UPDATE_BOOT = "epg_update_on_boot"
    
    /**
     * Holds the millisecond time of the last settings write. Because it is snapshot state, any
     * composable that reads it recomposes when a setter below assigns a new time. Only this object
     * can write it.
     */
    var settingsChangeTrigger by mutableLongStateOf(System.currentTimeMillis())
        private set

    var homeContentVersion by mutableLongStateOf(System.currentTimeMillis())
        private set

    /**
     * Reading this before init has run throws UninitializedPropertyAccessException, so every
     * getter and setter here depends on init running first.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    // Call this whenever the home screen data changes (e.g., favorites or recent channels)
    fun notifyHomeContentUpdated() {
        homeContentVersion = System.currentTimeMillis()
    }

    /**
     * The value is built fresh on each read. Carriage returns and line feeds are stripped from the
     * model name so the value stays on one line, giving for example "XtreamTV/4.3.5 (Linux;Android
     * 13; en; Pixel 7)".
     */
    val userAgent: String
        get() {
            val androidVersion = Build.VERSION.RELEASE
            val deviceLanguage = Locale.getDefault().language
            val deviceModel = Build.MODEL.replace("\n", "").replace("\r", "")

            return "XtreamTV/4.3.5 (Linux;Android $androidVersion; $deviceLanguage; $deviceModel)"
        }

    fun saveFavoriteApps(appIds: List<String>) {
        val commaSeparated = appIds.joinToString(",")
        prefs.edit { putString(FAVORITE_APPS_KEY, commaSeparated) }
    }

    /**
     * The empty case is handled on its own because splitting "" would give a one-item list holding
     * an empty id. "a,b" gives [a, b] and an unset key gives [].
     */
    fun loadFavoriteApps(): List<String> {
        val commaSeparated = prefs.getString(FAVORITE_APPS_KEY, "") ?: ""
        return if (commaSeparated.isEmpty()) {
            emptyList()
        } else {
            commaSeparated.split(",")
        }
    }

    /**
     * Reloads the stored list and appends the id at the end. It writes and refreshes the home
     * screen only when the id is new, so duplicates are never stored and repeat calls do nothing.
     */
    fun addToFavorites(app: AppItemData) {
        val currentFavorites = loadFavoriteApps().toMutableList()
        if (!currentFavorites.contains(app.id)) {
            currentFavorites.add(app.id)
            prefs.edit { putString(FAVORITE_APPS_KEY, currentFavorites.joinToString(",")) }

            notifyHomeContentUpdated() // <--- TRIGGER REFRESH
        }
    }

    fun removeFromFavorites(appId: String) {
        val currentFavorites = loadFavoriteApps().toMutableList()
        // remove returns true only when the id was present, and only its first occurrence is
        // dropped. Nothing is written and no refresh happens for an unknown id.
        if (currentFavorites.remove(appId)) {
            prefs.edit { putString(FAVORITE_APPS_KEY, currentFavorites.joinToString(",")) }
            notifyHomeContentUpdated() // <--- TRIGGER REFRESH
        }
    }

    fun isFavorite(appId: String): Boolean {
        return loadFavoriteApps().contains(appId)
    }

    /**
     * Skips the items flagged isAddToFavoritesItem so only real app ids are kept, in the order
     * given. Unlike the favorites methods, this does not refresh the home screen.
     */
    fun saveAllAppsOrder(apps: List<AppItemData>) {
        val commaSeparated = apps
            .filterNot { it.isAddToFavoritesItem }
            .joinToString(",") { it.id }
        prefs.edit { putString(ALL_APPS_ORDER_KEY, commaSeparated) }
    }

    fun loadAllAppsOrder(): List<String> {
        val commaSeparated = prefs.getString(ALL_APPS_ORDER_KEY, "") ?: ""
        return if (commaSeparated.isEmpty()) {
            emptyList()
        } else {
            commaSeparated.split(",")
        }
    }

    fun savePlaylistUrl(url: String) {
        prefs.edit { putString(KEY_PLAYLIST_URL, url) }
    }

    /**
     * Returns an empty string when no URL has been saved.
     */
    fun getPlaylistUrl(): String {
        return prefs.getString(KEY_PLAYLIST_URL, "") ?: ""
    }

    fun saveLastSelectedGroup(group: String) {
        prefs.edit { putString(KEY_LAST_GROUP, group) }
    }

    fun getLastSelectedGroup(): String? {
        val g = prefs.getString(KEY_LAST_GROUP, null)
        // An empty saved group is reported as null, the same as never having saved one.
        return if (g.isNullOrEmpty()) null else g
    }

    fun getPrebufferMs(): Int {
        // Defaults to 2000 ms when the key has never been written.
        return prefs.getInt(KEY_PREBUFFER, 2000)
    }

    fun savePrebufferMs(ms: Int) {
        prefs.edit { putInt(KEY_PREBUFFER, ms) }
        settingsChangeTrigger = System.currentTimeMillis()
    }

    fun getAutoHideDuration(): Long {
        return prefs.getLong(KEY_AUTO_HIDE_DURATION, 2000L)
    }

    fun saveAutoHideDuration(ms: Long) {
        prefs.edit { putLong(KEY_AUTO_HIDE_DURATION, ms) }
        settingsChangeTrigger = System.currentTimeMillis()
    }

    fun getResizeMode(): Int {
        // Defaults to RESIZE_MODE_FILL until a mode is saved.
        return prefs.getInt(KEY_RESIZE_MODE, AspectRatioFrameLayout.RESIZE_MODE_FILL)
    }

    fun saveResizeMode(mode: Int) {
        prefs.edit { putInt(KEY_RESIZE_MODE, mode) }
        settingsChangeTrigger = System.currentTimeMillis()
    }

    /**
     * isP is returned only when the key has never been written. Once setPlaylistUpdateOnBoot runs,
     * the stored value wins.
     */
    fun getPlaylistUpdateOnBoot(isP: Boolean = false): Boolean {
        return prefs.getBoolean(KEY_PLAYLIST_UPDATE_BOOT, isP)
    }

    fun setPlaylistUpdateOnBoot(enable: Boolean) {
        prefs.edit { putBoolean(KEY_PLAYLIST_UPDATE_BOOT, enable) }
        settingsChangeTrigger = System.currentTimeMillis()
    }

    fun getPlaylistUpdateIntervalHours(): Int {
        return prefs.getInt(KEY_PLAYLIST_UPDATE_INTERVAL, 12)
    }

    fun setPlaylistUpdateIntervalHours(hours: Int) {
        prefs.edit { putInt(KEY_PLAYLIST_UPDATE_INTERVAL, hours) }
        settingsChangeTrigger = System.currentTimeMillis()
    }

    /**
     * Returns 0 when no update time has been recorded yet.
     */
    fun getLastPlaylistUpdateTime(): Long {
        return prefs.getLong(KEY_LAST_PLAYLIST_UPDATE_TIME, 0L)
    }

    /**
     * Unlike the interval and boot setters, this does not bump settingsChangeTrigger, so recording
     * a finished update causes no recomposition.
     */
    fun setLastPlaylistUpdateTime(timestamp: Long) {
        prefs.edit { putLong(KEY_LAST_PLAYLIST_UPDATE_TIME, timestamp) }
    }

    fun getEpgUpdateOnBoot(isP: Boolean = false): Boolean {
        return prefs.getBoolean(KEY_EPG_UPDATE_BOOT, isP)
    }

    fun setEpgUpdateOnBoot(enable: Boolean) {
        prefs.edit { putBoolean(KEY_EPG_UPDATE_BOOT, enable) }
        settingsChangeTrigger = System.currentTimeMillis()
    }

    fun getEpgUpdateIntervalHours(): Int {
        return prefs.getInt(KEY_EPG_UPDATE_INTERVAL, 24)
    }

    fun setEpgUpdateIntervalHours(hours: Int) {
        prefs.edit { putInt(KEY_EPG_UPDATE_INTERVAL, hours) }
        settingsChangeTrigger = System.currentTimeMillis()
    }

    fun getLastEpgUpdateTime(): Long {
        return prefs.getLong(KEY_LAST_EPG_UPDATE_TIME, 0L)
    }

    fun setLastEpgUpdateTime(timestamp: Long) {
        prefs.edit { putLong(KEY_LAST_EPG_UPDATE_TIME, timestamp) }
    }

    /**
     * Parses the stored JSON array back into entries. A missing key reads as "[]". If the text is
     * malformed or an entry lacks "url" or "key", the exception is printed and the entries parsed
     * before the failure are returned.
     */
    fun getRecentChannels(): List<RecentChannel> {
        val jsonString = prefs.getString(KEY_RECENT_TV_CHANNELS, "[]") ?: "[]"
        val list = mutableListOf<RecentChannel>()
        try {
            val jsonArray = JSONArray(jsonString)
            for (i in 0 until jsonArray.length()) {
                val entry = jsonArray.getJSONObject(i)
                list.add(
                    RecentChannel(
                        entry.getString("url"),
                        entry.getString("key")
                    )
                )
            }
        } catch (e: Exception) { 
            e.printStackTrace()
        }
        return list
    }

    fun addRecentChannel(playlistUrl: String, channelKey: String) {
        val currentList = getRecentChannels().toMutableList()
        // Drops any entry with the same playlist and channel pair first, so replaying a channel
        // moves it to the front instead of listing it twice.
        currentList.removeAll { it.playlistUrl == playlistUrl && it.channelKey == channelKey }
        currentList.add(0, RecentChannel(playlistUrl, channelKey))

        // Caps the list at 20. With 21 entries, subList(20, 21) is cleared, which removes the
        // oldest entry and leaves indices 0 to 19.
        if (currentList.size > 20) {
            currentList.subList(20, currentList.size).clear()
        }
        saveRecentChannelsList(currentList)
    }

    fun removeRecentChannel(index: Int) {
        val currentList = getRecentChannels().toMutableList()
        // An out-of-range index is ignored, so nothing is written and no refresh happens.
        if (index in currentList.indices) {
            currentList.removeAt(index)
            saveRecentChannelsList(currentList)
        }
    }

    fun removeRecentChannelsByPlaylistUrl(playlistUrl: String) {
        val list = getRecentChannels().toMutableList()
        val removed = list.removeAll { it.playlistUrl == playlistUrl }
        // Saves only when at least one entry matched, which avoids a needless write and refresh.
        if (removed) {
            saveRecentChannelsList(list)
        }
    }

    /**
     * Replaces the whole stored list. The "url" and "key" names here must match the ones
     * getRecentChannels reads. Both counters are bumped, so the settings screen and the home
     * screen each refresh.
     */
    fun saveRecentChannelsList(list: List<RecentChannel>) {
        val jsonArray = JSONArray()
        list.forEach { channel ->
            val entry = JSONObject().apply {
                put("url", channel.playlistUrl)
                put("key", channel.channelKey)
            }
            jsonArray.put(entry)
        }
        prefs.edit { putString(KEY_RECENT_TV_CHANNELS, jsonArray.toString()) }
        
        // Trigger settings and home refresh
        settingsChangeTrigger = System.currentTimeMillis()
        notifyHomeContentUpdated()
    }

    // Home channel selection
    fun getSelectedChannelIds(): Set<String> {
        return prefs.getStringSet(KEY_SELECTED_CHANNELS, emptySet()) ?: emptySet()
    }

    fun setChannelVisibility(channelId: Long, isVisible: Boolean) {
        // The stored set is copied into a new mutable set before editing, and that copy is what
        // gets written back.
        val currentSet = getSelectedChannelIds().toMutableSet()
        if (isVisible) {
            // Ids are kept as decimal strings, so 42L is stored as "42". Adding an id already
            // present, or removing one that is absent, leaves the set unchanged but still writes
            // it and refreshes the home screen.
            currentSet.add(channelId.toString())
        } else {
            currentSet.remove(channelId.toString())
        }
        prefs.edit { putStringSet(KEY_SELECTED_CHANNELS, currentSet) }

        // TRIGGER HOME REFRESH
        notifyHomeContentUpdated()
    }

    fun getPreferredAudioLanguage(): String {
        // Falls back to "en" until a language code is saved.
        return prefs.getString(KEY_AUDIO_LANGUAGE, "en") ?: "en"
    }

    fun savePreferredAudioLanguage(langCode: String) {
        prefs.edit { putString(KEY_AUDIO_LANGUAGE, langCode) }
        settingsChangeTrigger = System.currentTimeMillis()
    }

    fun saveHomeRowOrder(orderIds: List<String>) {
        // Stored as one comma-joined string and read back by loadHomeRowOrder. Saving does not
        // refresh the home screen.
        prefs.edit { putString(HOME_ROW_ORDER, orderIds.joinToString(",")) }
    }

    fun loadHomeRowOrder(): List<String> {
        val stored = prefs.getString(HOME_ROW_ORDER, "") ?: ""
        // An unset or empty value gives an empty list instead of a single empty id.
        return if (stored.isEmpty()) emptyList() else stored.split(",")
    }
}
