package com.norratec.xtreamtv.data

import android.content.Context
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import com.norratec.xtreamtv.data.repository.AuthRepository
import com.norratec.xtreamtv.services.SharedPreference
import com.norratec.xtreamtv.stubs.AuthServerStub
import com.norratec.xtreamtv.utils.DataUpdateManager
import com.norratec.xtreamtv.utils.TokenManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val stub = AuthServerStub().start()
    private val tokens = TokenManager(context)

    @Before
    fun setUp() {
        System.setProperty("xtreamtv.authBaseUrl", stub.baseUrl)
        SharedPreference.init(context)
        resetDatabase()
    }

    @After
    fun tearDown() {
        DataUpdateManager.stopUpdateLoop()
        stub.close()
        System.clearProperty("xtreamtv.authBaseUrl")
        resetDatabase()
    }

    @Test
    fun loginStoresTokensAWrongLoginFailsAndLogoutClearsThem() = runBlocking {
        val auth = AuthRepository(context)
        assertEquals("Login Failed: 401", auth.login("user@test", "").exceptionOrNull()?.message)
        assertNull(tokens.getAccessToken())
        assertTrue(auth.login("user@test", "secret").isSuccess)
        assertTrue(auth.isLoggedIn())
        assertTrue(tokens.getRefreshToken() != null)
        auth.logout()
        assertFalse(auth.isLoggedIn())
        assertNull(tokens.getRefreshToken())
    }

    @Test
    fun premiumCheckIsFalseUnpaidTrueWhenPaidAndRefreshesAnExpiredToken() = runBlocking {
        val auth = AuthRepository(context)
        auth.login("user@test", "secret").getOrThrow()
        assertFalse(auth.checkPStatus())
        stub.setSubscription("user@test", "premium", true, 4102444800000)
        assertTrue(auth.checkPStatus())
        val oldToken = tokens.getAccessToken()
        stub.expireAccessTokens()
        assertTrue(auth.checkPStatus())
        assertNotEquals(oldToken, tokens.getAccessToken())
    }

    @Test
    fun updatePassRunsPlaylistAndEpgUpdatesOnlyBehindAPremiumCheck() {
        TestFileServer("epg.xml" to "<tv></tv>").use { server ->
            server.files["list.m3u"] = "#EXTM3U\n#EXTINF:-1 group-title=\"G\",One\nhttp://s/1\n"
            runBlocking {
                PlaylistRepository.downloadAndParsePlaylist(context, server.url("list.m3u"), null, false, 0).getOrThrow()
                PlaylistRepository.downloadAndParseEpg(context, server.url("epg.xml")).getOrThrow()
                AuthRepository(context).login("user@test", "secret").getOrThrow()
            }
            fun hits() = listOf("list.m3u", "epg.xml").map { server.hits[it]?.get() }
            DataUpdateManager.startUpdateLoop(context) // unpaid: the pass stops at the premium check
            Thread.sleep(1500)
            assertEquals(listOf(1, 1), hits())

            stub.setSubscription("user@test", "premium", true, 4102444800000)
            DataUpdateManager.startUpdateLoop(context)
            val deadline = System.currentTimeMillis() + 10_000
            while (hits() != listOf(2, 2) && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(listOf(2, 2), hits())
        }
    }

    @Test
    fun updatesStopOnlyWhenTheLastNetworkIsLost() {
        DataUpdateManager.stopScheduling(context)
        DataUpdateManager.checkAndRunUpdates(context)
        val callback = shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        fun running() = (DataUpdateManager::class.java.getDeclaredField("updateJob")
            .apply { isAccessible = true }.get(null) as Job?)?.isActive == true
        val (wifi, mobile) = ShadowNetwork.newInstance(1) to ShadowNetwork.newInstance(2)
        callback.onAvailable(wifi)
        callback.onAvailable(mobile)
        callback.onLost(wifi) // a handover: mobile is still up
        assertTrue(running())
        callback.onLost(mobile)
        assertFalse(running())
        DataUpdateManager.stopScheduling(context)
    }
}
