/*
 * Declares the Room data-access interface for the playlists, channels, EPG sources, EPG channels,
 * programs, hidden groups and favorite channels tables. Room generates the implementation, and
 * every method is suspend, so callers must run them from coroutines. Browsing lists are paged with
 * LIMIT/OFFSET queries, each paired with a COUNT query that uses the same filters so totals and
 * pages agree. Hidden and favorite state is keyed by playlistId plus streamUrl rather than by
 * channel row id. Favorites carry a per-playlist, per-type `number` sequence: getMaxFavoriteNumber
 * gives the current top value and decrementFavoriteNumbersAfter closes the gap after a removal.
 */
package com.norratec.xtreamtv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

    @Dao
    interface AppDao {

        // --- PLAYLISTS ---
        @Query("SELECT * FROM playlists")
        suspend fun getAllPlaylists(): List<PlaylistEntity>

        /**
         * Returns null when no playlist has this id.
         */
        @Query("SELECT url FROM playlists WHERE id = :playlistId LIMIT 1")
        suspend fun getPlaylistUrlById(playlistId: Long): String?

        @Insert
        suspend fun insertPlaylist(playlist: PlaylistEntity): Long

        /**
         * Returns null when the url is unknown; if several rows share the url, LIMIT 1 returns
         * only the first.
         */
        @Query("SELECT * FROM playlists WHERE url = :url LIMIT 1")
        suspend fun getPlaylistByUrl(url: String): PlaylistEntity?

        @Query("DELETE FROM playlists WHERE id = :id")
        suspend fun deletePlaylist(id: Long)

        /**
         * Only flips the playlist flag; channels.isEnabled is a separate column, while
         * searchChannels filters on this playlist flag.
         */
        @Query("UPDATE playlists SET isEnabled = :isEnabled WHERE id = :id")
        suspend fun setPlaylistStatus(id: Long, isEnabled: Boolean)

        // --- CHANNELS ---

        // Get Categories
        @Query("SELECT DISTINCT groupName FROM channels WHERE playlistId = :playlistId AND isVod = :isVod AND isEnabled = 1")
        suspend fun getGroups(playlistId: Long, isVod: Boolean): List<String>

        @Query("UPDATE playlists SET name = :newName WHERE id = :playlistId")
        suspend fun updatePlaylistName(playlistId: Long, newName: String)

        /**
         * userAgent is written as given, so passing null clears any stored value.
         */
        @Query("UPDATE playlists SET name = :newName, userAgent = :newUserAgent WHERE id = :playlistId")
        suspend fun updatePlaylistDetails(playlistId: Long, newName: String, newUserAgent: String?)

        /**
         * Returns the new row id.
         */
        @Insert
        suspend fun insertEpgSource(epg: EpgEntity): Long

        /**
         * Matches the row by primary key; if no row matches, nothing changes.
         */
        @Update
        suspend fun updateEpgSource(epg: EpgEntity)

        /**
         * Removes only the epg_sources row; deleteProgramsByEpg and deleteEpgChannelsByEpg clear
         * the rows tagged with this epgSourceId.
         */
        @Query("DELETE FROM epg_sources WHERE id = :id")
        suspend fun deleteEpgSource(id: Long)

        @Query("UPDATE epg_sources SET isEnabled = :isEnabled WHERE id = :id")
        suspend fun setEpgSourceStatus(id: Long, isEnabled: Boolean)

        @Query("SELECT * FROM epg_sources")
        suspend fun getAllEpgSources(): List<EpgEntity>

        /**
         * Returns null when no source has this url.
         */
        @Query("SELECT * FROM epg_sources WHERE url = :url LIMIT 1")
        suspend fun getEpgByUrl(url: String): EpgEntity?

        // --- CHANNELS ---

        @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND isEnabled = 1")
        suspend fun getAllChannels(playlistId: Long): List<ChannelEntity>

        /**
         * Uses the default ABORT strategy, so one conflicting row makes the whole list insert
         * fail.
         */
        @Insert
        suspend fun insertChannels(channels: List<ChannelEntity>)

        // Get Channels (Ordered by groupOrder)
        @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND groupName = :groupName AND isVod = :isVod AND isEnabled = 1 AND isHidden = 0 ORDER BY groupOrder ASC LIMIT :limit OFFSET :offset")
        suspend fun getChannelsByGroupPaged(playlistId: Long, groupName: String, isVod: Boolean, limit: Int, offset: Int): List<ChannelEntity>

        // Hidden Channels Query
        @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND isVod = :isVod AND isHidden = 1")
        suspend fun getHiddenChannels(playlistId: Long, isVod: Boolean): List<ChannelEntity>

        /**
         * Uses the same filters as getChannelsByGroupPaged. For example, 120 rows paged with limit
         * 50 are read at offsets 0, 50 and 100.
         */
        @Query("SELECT COUNT(*) FROM channels WHERE playlistId = :playlistId AND groupName = :groupName AND isVod = :isVod AND isEnabled = 1 AND isHidden = 0")
        suspend fun getChannelCountByGroup(playlistId: Long, groupName: String, isVod: Boolean): Int

        /**
         * Overwrites every column of the row with the same primary key.
         */
        @Update
        suspend fun updatePlaylist(playlist: PlaylistEntity)

        /**
         * Unlike the group query, this does not filter isEnabled or isHidden, so hidden channels
         * are included.
         */
        @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND isVod = :isVod ORDER BY groupOrder ASC LIMIT :limit OFFSET :offset")
        suspend fun getAllChannelsPaged(playlistId: Long, isVod: Boolean, limit: Int, offset: Int): List<ChannelEntity>

        /**
         * Matches getAllChannelsPaged's filters, including hidden and disabled rows.
         */
        @Query("SELECT COUNT(*) FROM channels WHERE playlistId = :playlistId AND isVod = :isVod")
        suspend fun getChannelCountAll(playlistId: Long, isVod: Boolean): Int
        // Search only within enabled playlists
        @Query("SELECT * FROM channels WHERE name LIKE :searchQuery AND playlistId IN (SELECT id FROM playlists WHERE isEnabled = 1)")
        suspend fun searchChannels(searchQuery: String): List<ChannelEntity>

        /**
         * Every channel row in the playlist with this streamUrl changes, duplicates included.
         */
        @Query("UPDATE channels SET isHidden = :isHidden WHERE playlistId = :playlistId AND streamUrl = :streamUrl")
        suspend fun setChannelHiddenStatusByUrl(playlistId: Long, streamUrl: String, isHidden: Boolean)

        /**
         * Null means no channel in the playlist has this streamUrl.
         */
        @Query("SELECT isHidden FROM channels WHERE playlistId = :playlistId AND streamUrl = :streamUrl LIMIT 1")
        suspend fun isChannelHidden(playlistId: Long, streamUrl: String): Boolean?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        suspend fun insertHiddenGroup(hiddenGroup: HiddenGroupEntity)

        /**
         * hidden_groups is keyed by (playlistId, groupName), so this removes at most one row, and
         * insertHiddenGroup with REPLACE never duplicates a group.
         */
        @Query("DELETE FROM hidden_groups WHERE playlistId = :playlistId AND groupName = :groupName")
        suspend fun deleteHiddenGroup(playlistId: Long, groupName: String)

        @Query("SELECT groupName FROM hidden_groups WHERE playlistId = :playlistId")
        suspend fun getHiddenGroupNames(playlistId: Long): List<String>

        /**
         * Overlap test: a program is kept if it ends after the window start and starts before the
         * window end. With a window of 10:00–12:00, a 9:30–10:15 program is kept and a 12:00–13:00
         * program is not.
         */
        @Query("SELECT * FROM programs WHERE channelTvgId IN (:tvgIds) AND endTime > :startTime AND startTime < :endTime ORDER BY startTime ASC")
        suspend fun getProgramsForChannelList(tvgIds: List<String>, startTime: Long, endTime: Long): List<EpgProgramEntity>

        @Query("SELECT * FROM epg_channels WHERE tvgId IN (:tvgIds)")
        suspend fun getEpgChannelsForList(tvgIds: List<String>): List<EpgChannelEntity>

        /**
         * REPLACE overwrites any existing row that conflicts on a key instead of failing.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        suspend fun insertEpgChannels(channels: List<EpgChannelEntity>)

        /**
         * Returns null when the id is absent.
         */
        @Query("SELECT * FROM epg_sources WHERE id = :id")
        suspend fun getEpgById(id: Long): EpgEntity?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        suspend fun insertPrograms(programs: List<EpgProgramEntity>)

        /**
         * Uses the same overlap rule as getProgramsForChannelList, for a single tvgId.
         */
        @Query("SELECT * FROM programs WHERE channelTvgId = :tvgId AND endTime > :startTime AND startTime < :endTime ORDER BY startTime ASC")
        suspend fun getProgramsForChannel(tvgId: String, startTime: Long, endTime: Long): List<EpgProgramEntity>

        @Query("DELETE FROM programs WHERE epgSourceId = :epgId")
        suspend fun deleteProgramsByEpg(epgId: Long)

        @Query("DELETE FROM epg_channels WHERE epgSourceId = :epgId")
        suspend fun deleteEpgChannelsByEpg(epgId: Long)

        /**
         * Includes disabled TV playlists; getEnabledTvPlaylists adds the isEnabled filter.
         */
        @Query("SELECT * FROM playlists WHERE isVod = 0")
        suspend fun getAllTvPlaylists(): List<PlaylistEntity>

        // Find a channel by its Unique ID
        @Query("SELECT * FROM channels WHERE id = :id LIMIT 1")
        suspend fun getChannelById(id: Long): ChannelEntity?

        // Find a channel by its Number (Available List Order)
        @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND isEnabled = 1 ORDER BY groupOrder ASC LIMIT 1 OFFSET :number")
        suspend fun getChannelByNumber(playlistId: Long, number: Int): ChannelEntity?

        @Query("UPDATE epg_sources SET name = :newName WHERE id = :epgId")
        suspend fun updateEpgName(epgId: Long, newName: String)

        /**
         * Includes disabled VOD playlists; getEnabledVodPlaylists adds the isEnabled filter.
         */
        @Query("SELECT * FROM playlists WHERE isVod = 1")
        suspend fun getAllVodPlaylists(): List<PlaylistEntity>

        @Query("SELECT * FROM playlists WHERE isEnabled = 1 AND isVod = 0")
        suspend fun getEnabledTvPlaylists(): List<PlaylistEntity>

        @Query("SELECT * FROM playlists WHERE isEnabled = 1 AND isVod = 1")
        suspend fun getEnabledVodPlaylists(): List<PlaylistEntity>

        // Gets just one channel matching exactly
        @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND groupOrder = :groupOrder AND name = :name AND groupName = :groupName LIMIT 1")
        suspend fun getChannelByKey(playlistId: Long, groupOrder: Int, name: String, groupName: String): ChannelEntity?

        @Query("SELECT * FROM playlists WHERE id = :id")
        suspend fun getPlaylistById(id: Long): PlaylistEntity?

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        suspend fun insertFavoriteChannel(fav: FavoriteChannelEntity)

        /**
         * Favorite state is stored both in favorite_channels and in channels.isFavorite; this
         * query changes only the former and setFavoriteStatusByUrl only the latter.
         */
        @Query("DELETE FROM favorite_channels WHERE playlistId = :playlistId AND streamUrl = :streamUrl")
        suspend fun deleteFavoriteChannelByUrl(playlistId: Long, streamUrl: String)

        @Query("UPDATE channels SET isFavorite = :isFav WHERE playlistId = :playlistId AND streamUrl = :streamUrl")
        suspend fun setFavoriteStatusByUrl(playlistId: Long, streamUrl: String, isFav: Boolean)

        /**
         * Ordered by the per-type `number`, so pages follow favorite numbering.
         */
        @Query("SELECT * FROM favorite_channels WHERE playlistId = :playlistId AND isVod = :isVod ORDER BY number ASC LIMIT :limit OFFSET :offset")
        suspend fun getFavoriteChannelsPaged(playlistId: Long, isVod: Boolean, limit: Int, offset: Int): List<FavoriteChannelEntity>

        /**
         * Returns both TV and VOD favorites for the playlist.
         */
        @Query("SELECT * FROM favorite_channels WHERE playlistId = :playlistId")
        suspend fun getAllFavoriteChannels(playlistId: Long): List<FavoriteChannelEntity>

        /**
         * Returns null when the url is not a favorite in this playlist.
         */
        @Query("SELECT * FROM favorite_channels WHERE playlistId = :playlistId AND streamUrl = :streamUrl LIMIT 1")
        suspend fun getFavoriteChannelByUrl(playlistId: Long, streamUrl: String): FavoriteChannelEntity?

        @Query("SELECT EXISTS(SELECT 1 FROM favorite_channels WHERE playlistId = :playlistId AND streamUrl = :streamUrl LIMIT 1)")
        suspend fun isFavorite(playlistId: Long, streamUrl: String): Int

        /**
         * favorite_channels references playlists, not channels, so favorites survive this delete.
         */
        @Query("DELETE FROM channels WHERE playlistId = :playlistId")
        suspend fun deleteChannelsByPlaylist(playlistId: Long)

        /**
         * Gives the total behind getFavoriteChannelsPaged for the same playlist and type.
         */
        @Query("SELECT COUNT(*) FROM favorite_channels WHERE playlistId = :playlistId AND isVod = :isVod")
        suspend fun getChannelCountFavorites(playlistId: Long, isVod: Boolean): Int

        // Highest favorite number in the list, 0 when there are none
        @Query("SELECT COALESCE(MAX(number), 0) FROM favorite_channels WHERE playlistId = :playlistId AND isVod = :isVod")
        suspend fun getMaxFavoriteNumber(playlistId: Long, isVod: Boolean): Int

        // Closes the gap left by a removed favorite
        @Query("UPDATE favorite_channels SET number = number - 1 WHERE playlistId = :playlistId AND isVod = :isVod AND number > :removedNumber")
        suspend fun decrementFavoriteNumbersAfter(playlistId: Long, isVod: Boolean, removedNumber: Int)
    }
