/*
 * Draws one playlist of a lazy list as a two-line settings row with its name and channel count,
 * and keeps the click action across recompositions. invoke derives change flags for the scope and
 * the index and skips when both are unchanged. Otherwise it builds the row text and reuses or
 * creates a SettingsPlaylistDetailAction bound to the playlist and the back stack state.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.norratec.xtreamtv.data.PlaylistMetadata

class SettingsPanelPlaylistItem(
    private val items: List<PlaylistMetadata>,
    private val backStack: MutableState<List<SettingsScreen>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Each input is compared only if the caller's bits for it are empty: scope in bits 6 (4
        // changed, 2 same), index in bits 48 (32 changed, 16 same).
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }

        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }

        // After masking with 147, the value 146 (bits 2, 16 and 128 set, bit 1 clear) lets the row
        // be skipped when the composer is skipping.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }

            val p = this.items[index]
            composer.startReplaceGroup(1585596547)
            sourceInformation(composer, "CN(pl)*2888@122036L43,2885@121862L243:LiveSection.kt#lq5snj")

            val name = p.name
            // A playlist with channelCount 12 gives "12 Channels", and a count of 1 gives "1
            // Channels".
            val descr = "${p.channelCount} Channels"
            sourceInformationMarkerStart(composer, 466795640, "CC(remember):LiveSection.kt#9igjgp")
            // This key compares the playlist by equality, so an equal but new PlaylistMetadata
            // keeps the existing action.
            val invalid = composer.changed(p)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = SettingsPlaylistDetailAction(p, backStack)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)

            val row: @Composable () -> Unit = {
                SettingsDoubleLineItem(name, descr, onClick = onClick)
            }
            // A composable lambda is compiled to a function taking the composer and change flags.
            @Suppress("UNCHECKED_CAST")
            (row as Function2<Composer, Int, Unit>).invoke(composer, 0)
            // This closes the group opened by startReplaceGroup; the two calls must stay paired.
            composer.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }
    }
}
