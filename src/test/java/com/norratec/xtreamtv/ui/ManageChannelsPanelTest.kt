/*
 * Tests ManageChannelsPanel against a fake TV provider registered under the TvContract authority.
 * The panel reads the provider's channel table and lists channels per package, labelled with the
 * package name and channel count. Opening a package shows only that package's channels, Arena 1
 * before Arena 2, even though the provider returns Arena 2 first. Clicking a channel saves its _id
 * in preferences and calls onChannelsUpdated once. The test re-reads the dialog's merged semantics
 * after every step through waitUntil.
 */
package com.norratec.xtreamtv.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norratec.xtreamtv.services.SharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV provider's channel table, as TV apps publish it. */
class FakeTvProvider : ContentProvider() {
    /**
     * Rows come back with Arena 2 first, so the panel's Arena 1, Arena 2 order does not simply
     * follow the cursor.
     */
    private val rows = listOf(
        mapOf("_id" to 11L, "display_name" to "Arena 2", "package_name" to "com.example.sports"),
        mapOf("_id" to 10L, "display_name" to "Arena 1", "package_name" to "com.example.sports"),
        mapOf("_id" to 20L, "display_name" to "Cartoons", "package_name" to "com.example.kids")
    )

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Selection, args and sort are ignored, so every query returns all three rows. Projected
        // columns missing from a row map to null.
        val columns = projection ?: rows[0].keys.toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class ManageChannelsPanelTest {

    // Leaves no pending frame flag behind for the next Compose test in this JVM.
    @After
    fun tearDown() = resetComposeFrames()

    @Test
    fun listsTheTvAppsChannelsAndSavesTheChosenOne() {
        // Creating the provider under this authority registers it, so content resolver queries to
        // TvContract reach it.
        Robolectric.buildContentProvider(FakeTvProvider::class.java)
            .create(ProviderInfo().apply { authority = TvContract.AUTHORITY })
        // Cleared right before composing, which is when resetComposeFrames is meant to be called.
        resetComposeFrames()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        SharedPreference.init(activity)
        var updates = 0
        activity.setContent { ManageChannelsPanel(onDismiss = {}, onChannelsUpdated = { updates++ }) }

        // The package label is the name plus its channel count: sports has two rows and kids has
        // one.
        waitUntil { "com.example.sports (2)" in dialogSemantics().allLabels() }
        assertTrue("com.example.kids (1)" in dialogSemantics().allLabels())
        dialogSemantics().click("com.example.sports (2)")

        waitUntil { "Arena 1" in dialogSemantics().allLabels() }
        val labels = dialogSemantics().allLabels()
        assertEquals(listOf("Arena 1", "Arena 2"), labels.filter { it.startsWith("Arena") })
        assertTrue("Cartoons" !in labels)

        dialogSemantics().click("Arena 2")
        waitUntil { "Checked" in dialogSemantics().allLabels() }
        // The saved value is Arena 2's _id as a string.
        assertEquals(setOf("11"), SharedPreference.getSelectedChannelIds())
        assertEquals(1, updates)
    }
}
