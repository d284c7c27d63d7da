/*
 * Loads the TV provider channels that belong to one selected app and publishes them, sorted by
 * name, into shared Compose state, then clears the loading flag. The query reads every channel and
 * filters by package in the loop. Only the final state writes switch to the Main dispatcher.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.tvprovider.media.tv.TvContractCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChannelListLoader(
    private val context: Context,
    private val appInfo: TvAppInfo,
    private val channelsState: MutableState<List<TvChannelInfo>>,
    private val isLoadingState: MutableState<Boolean>
) {
    suspend fun load() {
        val channelList = mutableListOf<TvChannelInfo>()
        // No selection is passed, so every channel row is returned and matched against the package
        // below.
        val cursor = context.contentResolver.query(
            TvContractCompat.Channels.CONTENT_URI,
            arrayOf(
                TvContractCompat.Channels._ID,
                TvContractCompat.Channels.COLUMN_DISPLAY_NAME,
                TvContractCompat.Channels.COLUMN_PACKAGE_NAME
            ),
            null, null, null
        )
        cursor?.use {
            val idIndex = it.getColumnIndex(TvContractCompat.Channels._ID)
            val nameIndex =
                it.getColumnIndex(TvContractCompat.Channels.COLUMN_DISPLAY_NAME)
            val pkgIndex =
                it.getColumnIndex(TvContractCompat.Channels.COLUMN_PACKAGE_NAME)
            while (it.moveToNext()) {
                val pkg =
                    if (pkgIndex != -1) it.getString(pkgIndex) else ""
                // Keep only the channels of the selected app
                if (pkg == appInfo.packageName) {
                    val id = it.getLong(idIndex)
                    // A null display name falls back to the id, so id 42 shows as "Channel 42".
                    val name = it.getString(nameIndex) ?: "Channel $id"
                    channelList.add(TvChannelInfo(id, name, false))
                }
            }
        }
        // Plain string ordering is case-sensitive, so "Zeta" sorts before "alpha".
        channelList.sortBy { it.displayName }
        // The list and the loading flag change together on Main, so the UI never shows an empty
        // finished state before the channels arrive.
        withContext(Dispatchers.Main) {
            channelsState.value = channelList
            isLoadingState.value = false
        }
    }
}
