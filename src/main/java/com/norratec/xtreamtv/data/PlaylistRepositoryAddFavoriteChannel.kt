/*
 * Adds one channel to a playlist's favourites when run as a withContext block. It finds the
 * playlist by URL and numbers the new favourite one past the highest existing number for its VOD
 * or live kind. It stores a FavoriteChannelEntity copied from the EpgChannel, flags matching
 * channel rows, and bumps PlaylistRepository.dataVersion.
 */
package com.norratec.xtreamtv.data

import android.content.Context

import com.norratec.xtreamtv.data.local.AppDatabase
import com.norratec.xtreamtv.data.local.FavoriteChannelEntity

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the arguments so that the work can be handed to withContext as a suspend block.
 */
internal class PlaylistRepositoryAddFavoriteChannel(
  private val context: Context,
  private val playlistUrl: String,
  private val channel: EpgChannel,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The playlist is found by URL, so its id is known before the number and the insert.
    val dao = AppDatabase.getDatabase(context).dao()
    // An unknown playlist URL returns quietly, with no insert and no change notice.
    val playlistEntity = dao.getPlaylistByUrl(playlistUrl) ?: return
    // New favorites are numbered after the current highest one
    val nextNumber: Int = dao.getMaxFavoriteNumber(playlistEntity.id, channel.isVod) + 1
    // Numbers are counted separately for VOD and live. If the highest live favorite is 4, this one
    // gets 5.
    val favoriteEntity: FavoriteChannelEntity = FavoriteChannelEntity(
        playlistId = playlistEntity.id,
        streamId = channel.streamId,
        streamUrl = channel.streamUrl,
        channelName = channel.name,
        groupName = channel.groupName,
        groupOrder = channel.groupOrder,
        number = nextNumber,
        logoUrl = channel.logoUrl,
        tvgId = channel.tvgId,
        isVod = channel.isVod,
        licenseType = channel.licenseType,
        licenseKey = channel.licenseKey,
        userAgent = channel.userAgent,
        cookie = channel.cookie,
        manifestType = channel.manifestType)
    dao.insertFavoriteChannel(favoriteEntity)
    // Also flags this playlist's channels with the same stream URL as favorite, so they show the
    // mark.
    dao.setFavoriteStatusByUrl(playlistEntity.id, channel.streamUrl, true)
    // Called only after both the insert and the flag update have finished, so a reload sees them
    // together.
    PlaylistRepository.notifyDataChanged()
  }
}
