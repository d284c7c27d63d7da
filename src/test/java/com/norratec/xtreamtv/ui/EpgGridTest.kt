/*
 * Drives EpgGrid with key presses inside a ComposeHost. A ProgramHeader above the grid shows
 * whichever programme the grid reports. Each channel has a current and a following programme
 * around the test's start time. Callbacks record clicked channels, requested row ranges and
 * live-button presses into the test's fields. The first test covers focus moves, programme
 * reporting, playing and the live button; the second covers paging, and closeHosts runs after each
 * test.
 */
package com.norratec.xtreamtv.ui

import android.view.KeyEvent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.EpgProgram
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgGridTest {
    @After
    fun tearDown() {
        closeHosts()
    }

    /**
     * now is fixed per test instance. "Now i" runs from 30 minutes before it to 30 minutes after,
     * and "Next i" from 30 to 90 minutes after.
     */
    private val now = System.currentTimeMillis()
    private fun channel(i: Int) = EpgChannel(
        i.toLong(), "tvg$i", "$i", "Channel $i", "G", i, null, "http://127.0.0.1:9/$i.ts",
        listOf(
            EpgProgram("Now $i", "d", now - 1_800_000, now + 1_800_000, null, null),
            EpgProgram("Next $i", "d", now + 1_800_000, now + 5_400_000, null, null)
        )
    )

    private val clicked = mutableListOf<EpgChannel>()
    private val loads = mutableListOf<IntRange>()
    private var liveButton = 0

    private fun host(channels: List<EpgChannel?>) = ComposeHost {
        var program by remember { mutableStateOf<EpgProgram?>(null) }
        val focus = remember { FocusRequester() }
        Column {
            ProgramHeader(program, null, Modifier.height(120.dp)) {}
            // The programme callback feeds the header. One lambda records clicked channels and one
            // counts live-button presses. The load callback turns offset o and length l into o
            // until o+l, so 15 and 10 become 15..24.
            EpgGrid(
                channels, channels.size, null, { p, _ -> program = p }, { clicked += it }, {},
                { o, l -> loads += o until o + l }, {}, { liveButton++ },
                Modifier.fillMaxSize().focusRequester(focus)
            )
        }
        // Focus is requested once after the first composition, so key events reach the grid
        // without a click.
        LaunchedEffect(Unit) { focus.requestFocus() }
    }

    @Test
    fun keysMoveFocusReportTheProgrammeAndPlay() {
        val host = host((1..3).map { channel(it) })
        // Down then right moves from Channel 1's current programme to Channel 2's next one. The
        // pump gives the header time to recompose before the text check.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN)
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        host.pump(500)
        assertTrue(host.texts().toString(), "Next 2" in host.texts())
        host.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Channel 2"), clicked.map { it.name })
        // Two ups from the second row must end with exactly one live-button callback.
        host.key(KeyEvent.KEYCODE_DPAD_UP)
        host.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(1, liveButton)
    }

    @Test
    fun scrollingNearTheEndAsksForMoreRows() {
        // Fifteen channels followed by 25 nulls give a size of 40, so the grid has rows past the
        // loaded ones.
        val host = host((1..15).map { channel(it) } + arrayOfNulls<EpgChannel>(25))
        // Nothing is requested while focus is at the top.
        assertTrue(loads.toString(), loads.isEmpty())
        // Fourteen downs from row 0 reach index 14, Channel 15, the last loaded row. The requested
        // range must then include 15, the first null.
        repeat(14) { host.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        host.pump(1000)
        assertTrue(loads.toString(), loads.any { 15 in it })
    }
}
