/*
 * Robolectric tests of VodGrid paging and SearchPanel. The grid gets a list whose tail is null and
 * must call its load callback only after being scrolled. The search must list a partial match and
 * show nothing for an empty query.
 */
package com.norratec.xtreamtv.ui

import com.norratec.xtreamtv.data.resetDatabase
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.getOrNull
import com.norratec.xtreamtv.data.EpgChannel
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodSearchTest {
    @After
    fun tearDown() {
        closeHosts()
    }

    @Test
    fun vodGridShowsTheFirstPageAndAsksForMoreWhenScrolled() {
        // 100 loaded movies, then 100 nulls, so the grid's count is 200 while only indexes 0 to 99
        // hold items.
        val items = (1..100).map {
            EpgChannel(it.toLong(), null, "$it", "Movie $it", "Films", it, null, "http://127.0.0.1:9/$it.mp4", emptyList(), isVod = true)
        } + arrayOfNulls<EpgChannel>(100)
        val loads = mutableListOf<Int>()
        val host = ComposeHost { VodGrid(items, items.size, {}, {}, {}, { o, _ -> loads += o }, {}, {}) }
        assertTrue(host.texts().containsAll(listOf("Movie 1", "Movie 5")))
        assertTrue(loads.toString(), loads.isEmpty())
        val grid = host.nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        // Scrolling to index 70 must ask for a page at offset 70 or more.
        grid.config[SemanticsActions.ScrollToIndex].action!!.invoke(70)
        host.pump(200)
        assertTrue(loads.toString(), loads.any { it >= 70 })
    }

    @Test
    fun searchListsAPartialMatchAndNothingForAnEmptyQuery() {
        val server = importTestPlaylist()
        val host = ComposeHost { SearchPanel(null, { _, _ -> }, { _, _ -> }, { _, _ -> }) }
        fun type(text: String) {
            val field = host.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        }
        type("port")
        // "port" lies inside "Sport HD".
        host.waitFor { "Sport HD" in host.texts() }
        type("")
        host.waitFor { "Sport HD" !in host.texts() }
        server.close(); resetDatabase()
    }
}
