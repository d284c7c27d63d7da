/*
 * Refreshes saved playlists and EPG sources in the background while an internet-capable network is
 * up. checkAndRunUpdates registers one connectivity callback. Its onAvailable restarts a coroutine
 * loop on the IO dispatcher, and losing the last tracked network cancels that loop. Each pass runs
 * only if the user is logged in and checkPStatus returns true. It compares the current time with
 * the last-update times and hour intervals held in SharedPreference, runs whichever refreshes are
 * due, stores new timestamps and sleeps 20 minutes. stopScheduling unregisters the callback and
 * cancels the loop, so checkAndRunUpdates can register again.
 */
package com.norratec.xtreamtv.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import com.norratec.xtreamtv.data.PlaylistRepository
import com.norratec.xtreamtv.data.repository.AuthRepository
import com.norratec.xtreamtv.services.SharedPreference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object DataUpdateManager {

    private const val TAG = "DataUpdateManager"

    /**
     * Stays false until the first pass that gets past the auth check, and only then can the
     * on-boot settings force a refresh. stopScheduling never resets it, so a restarted loop does
     * not repeat the boot refreshes.
     */
    internal var isBootCheckDone = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var updateJob: Job? = null
    private var isMonitoring = false

    fun checkAndRunUpdates(context: Context) {
        // Repeated calls return here, so only one callback is registered until stopScheduling
        // clears the flag.
        if (isMonitoring) return
        isMonitoring = true

        // The callback and the loop keep the application context rather than the caller's context.
        val appContext = context.applicationContext
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Networks that meet the request and are up now; the callbacks come on one thread.
            private val available = mutableSetOf<Network>()

            // A second network arriving also restarts the loop, which then checks due times again
            // at once.
            override fun onAvailable(network: Network) {
                available += network
                Log.d(TAG, "Network Available: Starting Update Loop")
                startUpdateLoop(appContext)
            }

            // Updates stop once the last network is lost; the next onAvailable starts a fresh
            // loop, which checks due times again at once.
            override fun onLost(network: Network) {
                available -= network
                if (available.isNotEmpty()) return
                Log.d(TAG, "Network Lost: Stopping Update Loop")
                stopUpdateLoop()
            }
        }

        // Register
        try {
            // If registration throws, the error is only logged and isMonitoring stays true, so
            // later calls return early until stopScheduling runs.
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register network callback", e)
        }
    }

    @Synchronized
    fun stopScheduling(context: Context) {
        if (!isMonitoring) return

        networkCallback?.let {
            val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                // Ignore
            }
        }
        networkCallback = null
        stopUpdateLoop()
        isMonitoring = false
    }

    @Synchronized
    internal fun startUpdateLoop(context: Context) {
        // Any running job is cancelled first, so at most one loop exists at a time.
        stopUpdateLoop()

        updateJob = CoroutineScope(Dispatchers.IO).launch {
            val repo = AuthRepository(context)

            while (isActive) {
                // 1. Auth Check
                if (repo.isLoggedIn()) {
                    // This result also goes to the on-boot getters.
                    val isAuth = repo.checkPStatus()
                    if (isAuth) {
                        val currentTime = System.currentTimeMillis()

                        // --- PLAYLIST UPDATE LOGIC ---
                        val playlistOnBoot = SharedPreference.getPlaylistUpdateOnBoot(isAuth)
                        val lastPlaylistUpdate = SharedPreference.getLastPlaylistUpdateTime()
                        val playlistIntervalHours = SharedPreference.getPlaylistUpdateIntervalHours()
                        // Worked example: 12 hours gives 12*60*60*1000 = 43,200,000 ms. The
                        // trailing 1000L makes the product a Long when the hours value is an Int.
                        val playlistIntervalMillis = playlistIntervalHours * 60 * 60 * 1000L

                        // The comparison is strict. With the last update at t and a 6-hour
                        // interval, a pass at t+21,600,000 ms is not due, but one a millisecond
                        // later is.
                        val shouldUpdatePlaylist = (!isBootCheckDone && playlistOnBoot) ||
                                (currentTime - lastPlaylistUpdate > playlistIntervalMillis)

                        if (shouldUpdatePlaylist) {
                            updateAllPlaylists(context)
                            // The timestamp is taken after the refresh and is written even if some
                            // playlists failed, so failed ones wait a full interval.
                            SharedPreference.setLastPlaylistUpdateTime(System.currentTimeMillis())
                        }

                        // --- EPG UPDATE LOGIC ---
                        val epgOnBoot = SharedPreference.getEpgUpdateOnBoot(isAuth)
                        val lastEpgUpdate = SharedPreference.getLastEpgUpdateTime()
                        val epgIntervalHours = SharedPreference.getEpgUpdateIntervalHours()
                        val epgIntervalMillis = epgIntervalHours * 60 * 60 * 1000L

                        val shouldUpdateEpg = (!isBootCheckDone && epgOnBoot) ||
                                (currentTime - lastEpgUpdate > epgIntervalMillis)

                        if (shouldUpdateEpg) {
                            updateAllEpgs(context)
                            SharedPreference.setLastEpgUpdateTime(System.currentTimeMillis())
                        }

                        // Logged-out or unauthorized passes never reach this line, so a pending
                        // boot refresh survives them.
                        isBootCheckDone = true
                    }
                } else {
                    Log.d(TAG, "Skipping updates: User not logged in.")
                }

                // Sleep for 20 minutes
                delay(1200000)
            }
        }
    }

    @Synchronized
    internal fun stopUpdateLoop() {
        // Cancellation takes effect at the loop's next suspension point or isActive check. A
        // refresh already in progress stops only where its own code suspends.
        updateJob?.cancel()
        updateJob = null
    }

    // --- Update ALL Playlists Helper ---
    internal suspend fun updateAllPlaylists(context: Context) {
        Log.d(TAG, "Starting Background Playlist Updates...")
        val playlists = PlaylistRepository.getSavedPlaylists(context)

        for (playlist in playlists) {
            // Only update if it has a URL and is enabled
            if (playlist.url.isNotEmpty() && playlist.isEnabled) {
                Log.d(TAG, "Updating Playlist: ${playlist.name}")
                // One failed update is only logged, and the loop carries on with the rest.
                val result = PlaylistRepository.updatePlaylist(context, playlist)
                if (result.isSuccess) {
                    Log.d(TAG, "Playlist Updated Successfully: ${playlist.name}")
                } else {
                    Log.e(TAG, "Failed to update playlist: ${playlist.name}")
                }
            }
        }
    }

    // --- EPG Update Helper ---
    internal suspend fun updateAllEpgs(context: Context) {
        Log.d(TAG, "Starting Background EPG Updates...")
        val epgSources = PlaylistRepository.getSavedEpgSources(context)

        for (source in epgSources) {
            if (source.url.isNotEmpty() && source.isEnabled) {
                Log.d(TAG, "Updating EPG for: ${source.name}")
                // Only the source URL is passed to downloadAndParseEpg, not the whole source.
                val result = PlaylistRepository.downloadAndParseEpg(context, source.url)
                if (result.isSuccess) {
                    Log.d(TAG, "EPG Updated for: ${source.name}")
                } else {
                    Log.e(TAG, "Failed to update EPG for: ${source.name}")
                }
            }
        }
    }
}
