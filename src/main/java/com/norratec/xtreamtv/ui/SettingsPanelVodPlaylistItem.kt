/*
 * Renders one row of the VOD playlist list as a hand-built composable item lambda. For an index it
 * merges the change flags, then either skips the group or draws the row. The row shows the
 * playlist's name and channel count, with a remembered PushVodPlaylistDetail click action that
 * shares the settings back stack.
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

/**
 * Same row as the playlist item, but clicking runs PushVodPlaylistDetail instead.
 */
class SettingsPanelVodPlaylistItem(
    private val items: List<PlaylistMetadata>,
    private val backStack: MutableState<List<SettingsScreen>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Called by the lazy list with the item's scope, its index, the composer and the caller's
     * change flags.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits under mask 6 cover scope. With no caller info, the composer decides: 4 means
        // changed, 2 means the same.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }

        // Bits under mask 48 cover index: 32 means changed, 16 means the same.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }

        // The body runs unless the masked flags equal 146 with bit 1 clear.
        if (dirty and 147 != 146 || !composer.skipping) {
            // Reaching here means the body runs. For example, changed 0 with both arguments the
            // same gives dirty 18, and 18 and 147 is 18, not 146, so the body runs again. A caller
            // that also passes 128 gets 146 and can skip.
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }

            // The index must be valid for items, or this throws.
            val p = this.items[index]
            // The replace group brackets this row's slots and is closed by endReplaceGroup below
            // on the same path.
            composer.startReplaceGroup(-1933123102)
            sourceInformation(composer, "CN(pl)*2991@127479L46,2988@127305L246:LiveSection.kt#lq5snj")

            val name = p.name
            // For example, a channelCount of 0 gives "0 Channels".
            val descr = "${p.channelCount} Channels"
            // The marker start and end around the remember block are for tooling and must stay
            // paired.
            sourceInformationMarkerStart(composer, -1309279431, "CC(remember):LiveSection.kt#9igjgp")
            // Equality on the playlist alone decides whether the action is rebuilt. backStack is
            // not compared.
            val invalid = composer.changed(p)
            // On first composition the slot holds Composer.Empty, which forces the action to be
            // built.
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = PushVodPlaylistDetail(p, backStack)
                composer.updateRememberedValue(remembered)
            }
            // The slot holds the PushVodPlaylistDetail stored above, which is treated here as a
            // no-argument callback.
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)

            val row: @Composable () -> Unit = {
                SettingsDoubleLineItem(name, descr, onClick = onClick)
            }
            // A composable lambda is compiled to a function taking the composer and change flags.
            @Suppress("UNCHECKED_CAST")
            (row as Function2<Composer, Int, Unit>).invoke(composer, 0)
            // Closes the group opened above. Both must run on the same path.
            composer.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            // Keeps the previous row and its action as they were.
            composer.skipToGroupEnd()
        }
    }
}
