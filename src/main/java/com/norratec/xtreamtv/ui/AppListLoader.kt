/*
 * Builds the list of apps that publish TV provider channels. It counts channel rows per package,
 * resolves each package to a display label, sorts by label and publishes the result into shared
 * Compose state, then clears the loading flag. The query and label lookups run on the caller's
 * dispatcher, and only the state writes switch to Main.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.tvprovider.media.tv.TvContractCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppListLoader(
    private val context: Context,
    private val appsState: MutableState<List<TvAppInfo>>,
    private val isLoadingState: MutableState<Boolean>
) {
    suspend fun load() {
        val cursor = context.contentResolver.query(
            TvContractCompat.Channels.CONTENT_URI,
            arrayOf(TvContractCompat.Channels.COLUMN_PACKAGE_NAME),
            null, null, null
        )
        // Number of channels published per package
        val channelCounts = mutableMapOf<String, Int>()
        cursor?.use {
            val pkgIndex =
                it.getColumnIndex(TvContractCompat.Channels.COLUMN_PACKAGE_NAME)
            while (it.moveToNext()) {
                // If the package column is absent, every row is counted under the single "Unknown"
                // key.
                val pkgName = if (pkgIndex != -1) it.getString(pkgIndex) else "Unknown"
                channelCounts[pkgName] = (channelCounts[pkgName] ?: 0) + 1
            }
        }
        val apps = channelCounts.map { entry ->
            val appName =
                try {
                    // The flags value 0 asks for no extra metadata, since only the label is
                    // needed.
                    context.packageManager.getApplicationLabel(
                        context.packageManager.getApplicationInfo(
                            entry.key,
                            0
                        )
                    ).toString()
                } catch (_: Exception) {
                    // A package that cannot be resolved, such as one that is not installed, keeps
                    // its package name as its label.
                    entry.key
                }
            // For example, three channel rows from one package yield one entry with a count of 3.
            TvAppInfo(entry.key, appName, entry.value)
        }.sortedBy { it.label }

        // Both values are written together on Main, so observers never see loading cleared before
        // the list arrives.
        withContext(Dispatchers.Main) {
            appsState.value = apps
            isLoadingState.value = false
        }
    }
}
