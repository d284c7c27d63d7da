/*
 * Exercises HomeChannelsAdapter and RecentChannelsAdapter as real leanback views on a 1280x720 dp
 * screen. setUp builds a VerticalGridView themed like the app. It submits a recents row with one
 * channel and a favorites row of three apps plus the add tile, then waits for layout. Callbacks
 * collect clicked tiles and reported app orders. press sends down-up pairs to the activity and
 * idles the main looper so focus and click handling settle. The last test uses
 * RecentChannelsAdapter alone to check a recycled holder against a logo that answers late.
 */
package com.norratec.xtreamtv.ui

import android.app.Activity
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import com.norratec.xtreamtv.R
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.TestFileServer
import com.norratec.xtreamtv.models.AppItemData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class HomeRowsTest {
    private lateinit var activity: Activity
    private lateinit var grid: VerticalGridView
    private lateinit var adapter: HomeChannelsAdapter
    private val clicked = mutableListOf<HomeProgram>()
    private val appOrders = mutableListOf<List<String>>()

    /**
     * The intent string uses Intent's URI form and names a Main activity in the app's package. The
     * display name is the id upper-cased, which the row texts check, for example "a" shows as "A".
     */
    private fun app(id: String) = AppItemData(id, id.uppercase(), null, "#Intent;component=$id/.Main;end")
    /**
     * App tiles use the app id as their tile id and carry the AppItemData as extraData, so a click
     * reports the app's id.
     */
    private fun tile(app: AppItemData) = HomeProgram(app.id, app.displayName, null, null, HomeProgram.TYPE_APP, extraData = app)
    private val channel = EpgChannel(7, null, "7", "News Seven", "News", 0, null, "http://127.0.0.1/7", emptyList())
    /**
     * The recent tile carries the channel itself as extraData. The channel has a null logo URL, so
     * its tile should draw a text placeholder.
     */
    private val recent = HomeProgram("7", channel.name, null, "7", HomeProgram.TYPE_RECENT, extraData = channel)

    @Before
    fun setUp() {
        resetComposeFrames() // RecyclerView lays out on Choreographer frames too
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val themed = ContextThemeWrapper(activity, R.style.Theme_XtreamTV)
        // The first callback records clicked tiles and the fourth records each reported app order.
        // The second answers true to every call, and the rest do nothing.
        adapter = HomeChannelsAdapter(themed, { clicked += it }, { _, _ -> true }, { _, _, _ -> },
            { appOrders += it }, {}, {})
        grid = VerticalGridView(themed).also { it.adapter = adapter }
        activity.setContentView(grid)
        val favorites = listOf("a", "b", "c").map { tile(app(it)) } + tile(AppItemData.createAddToFavoritesItem())
        adapter.submitList(listOf(HomeChannel("recents", "Recent", listOf(recent)), HomeChannel("fav_apps", "Favorite Apps", favorites)))
        // Every test starts only after the grid shows three children, so rows can be read by
        // index.
        waitUntil { grid.childCount == 3 }
    }

    /**
     * Rows are found by child position: index 0 is recents and 1 is favorites, while both are on
     * screen.
     */
    private fun row(index: Int) = grid.getChildAt(index).findViewById<HorizontalGridView>(R.id.channel_list)!!
    private fun names(index: Int) = (0 until row(index).childCount).map {
        row(index).getChildAt(it).findViewById<TextView>(R.id.app_name)!!.text.toString()
    }

    private fun press(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // Idling the main looper for 50 ms runs posted focus and click work before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun favoritesRowShowsEachAppAndTheAddTileAndOkReportsTheTile() {
        // The favorites row must show four tiles: the three apps, then the add tile last.
        waitUntil { row(1).childCount == 4 }
        assertEquals(listOf("A", "B", "C", "Add to Favorites"), names(1))
        row(1).getChildAt(1).requestFocus()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // OK on the second tile reports that tile alone, whose id is the app id b.
        assertEquals("b", clicked.single().id)

        // The recents row draws its channel through RecentChannelsAdapter, with the text
        // placeholder for a channel without logo, and still reports the tile's program.
        val channelTile = row(0).getChildAt(0)
        assertEquals("News Seven", channelTile.findViewById<TextView>(R.id.channel_name)!!.text.toString())
        assertTrue(channelTile.findViewById<android.widget.ImageView>(R.id.channel_logo)!!.drawable is TextPlaceholderDrawable)
        channelTile.requestFocus()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(recent, clicked.last())
    }

    @Test
    fun moveModeMovesTheAppUpToTheAddTileAndReportsTheNewOrder() {
        // Move mode starts on app a, the first tile, and the wait confirms focus landed there.
        adapter.startMoveModeForApp("a")
        waitUntil { row(1).getChildAt(0).hasFocus() }
        // Three rights carry a from index 0 past b and c to the slot just before the add tile.
        repeat(3) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        // Moving alone reports nothing; only OK confirms the new order.
        assertTrue(appOrders.isEmpty())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Confirming sends exactly one order, b, c, a, and is not also taken as a click on the
        // tile.
        assertEquals(listOf(listOf("b", "c", "a")), appOrders)
        assertTrue(clicked.isEmpty())
        // The row redraws in the new order, with the add tile still last.
        waitUntil { names(1) == listOf("B", "C", "A", "Add to Favorites") }
    }

    @Test
    fun aChannelTileReboundToAChannelWithoutLogoKeepsItsPlaceholder() {
        TestFileServer().use { server -> // the logo answers 404, which shows its channel's placeholder
            val tiles = RecentChannelsAdapter({}, {}, { _, _ -> })
            // Item 0 has a logo URL on the local server; item 1 is the logo-less channel.
            tiles.submitList(listOf(channel.copy(id = 8, name = "Logo Eight", logoUrl = server.url("8.png")), channel))
            val box = LinearLayout(ContextThemeWrapper(activity, R.style.Theme_XtreamTV))
            val (reused, other) = List(2) { tiles.onCreateViewHolder(box, 0).also { box.addView(it.itemView) } }
            activity.setContentView(box)
            // Binding starts only once layout has given the logo view a width.
            waitUntil { reused.logo.width > 0 }
            tiles.onBindViewHolder(reused, 0)
            // The placeholder shown after this rebind is captured as the expected final drawable.
            tiles.onBindViewHolder(reused, 1) // recycled while its logo still loads
            val placeholder = reused.logo.drawable
            // other requests the same logo, and its drawable changing shows that the server's
            // answer has come back.
            tiles.onBindViewHolder(other, 0)
            val loading = other.logo.drawable
            waitUntil { other.logo.drawable !== loading }
            // Extra sleeps and looper idles give any late result of item 0's load time to reach
            // reused.
            repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
            // reused must still hold the very same placeholder object, untouched by the earlier
            // load.
            assertSame(placeholder, reused.logo.drawable)
        }
    }
}
