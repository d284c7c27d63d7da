/*
 * Renders one row of the hidden-channel list as a hand-built composable item lambda. The lazy list
 * calls invoke with an index, and the method merges the change flags for scope and index. It then
 * either skips the group, or looks up the channel, remembers an UnhideChannelAction for it and
 * draws a SettingsDoubleLineItem. The remembered action shares the hiddenChannels state with the
 * rest of the panel, and the replace group opened for the row must be closed before the method
 * returns.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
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
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.PlaylistMetadata
import kotlinx.coroutines.CoroutineScope

/**
 * Row content for the hidden-channel list. Each row shows the channel name and unhides that
 * channel when clicked.
 */
class SettingsPanelHiddenChannelItem(
    private val items: List<EpgChannel>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val playlist: PlaylistMetadata,
    private val hiddenChannels: MutableState<List<EpgChannel>>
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
        // Records source data for tooling and does not change what is composed.
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Change flags are packed in bits. Bits under mask 6 cover scope, and bits under mask 48
        // cover index.
        var dirty = changed
        // A zero field means the caller did not report scope, so the composer is asked: 4 means
        // changed, 2 means the same.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }

        // Same as for scope, but for index: 32 means changed, 16 means the same.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }

        // The body runs unless the masked flags equal 146 with bit 1 clear. When it does not run,
        // the group is skipped below.
        if (dirty and 147 != 146 || !composer.skipping) {
            // Reaching here means the body runs. For example, changed 0 with both arguments the
            // same gives dirty 2 or 16 = 18, and 18 and 147 is 18, not 146, so the body runs. Only
            // a caller that also passes 128 reaches 146 and can skip.
            if (isTraceInProgress()) {
                // Trace events are emitted only while a trace is recording, and each start is
                // paired with the traceEventEnd below.
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }

            // The index comes from the lazy list, so items must be the list its item count was
            // taken from. Otherwise this throws.
            val ch = this.items[index]
            // The replace group brackets this row's slots. It must be closed by endReplaceGroup on
            // this same path.
            composer.startReplaceGroup(-1306104423)
            sourceInformation(composer, "CN(ch)*3214@139161L568,3211@138979L780:LiveSection.kt#lq5snj")

            val name = ch.name
            // The marker start and end bracket the remember block for tooling and must stay
            // paired.
            sourceInformationMarkerStart(composer, -1289052778, "CC(remember):LiveSection.kt#9igjgp")
            // The click action is rebuilt when any captured input changes. The channel is compared
            // by identity and the playlist by equality. hiddenChannels is not checked, so a new
            // state object alone keeps the old action.
            val invalid = composer.changedInstance(coroutineScope) or composer.changedInstance(context) or
                composer.changed(playlist) or composer.changedInstance(ch)
            // Slots are read in order, so this read must stay at the same position in the group on
            // every composition.
            var remembered = composer.rememberedValue()
            // Composer.Empty marks a slot that has never stored a value, which happens on the
            // first composition.
            if (invalid || remembered === Composer.Empty) {
                remembered = UnhideChannelAction(coroutineScope, context, playlist, ch, hiddenChannels)
                composer.updateRememberedValue(remembered)
            }
            // The slot holds the UnhideChannelAction stored above, which this cast treats as a
            // no-argument callback.
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)

            // The row passes a fixed subtitle, and a click runs the remembered unhide action.
            val row: @Composable () -> Unit = {
                SettingsDoubleLineItem(name, "Click to unhide channel", onClick = onClick)
            }
            // A composable lambda is compiled to a function taking the composer and change flags.
            @Suppress("UNCHECKED_CAST")
            (row as Function2<Composer, Int, Unit>).invoke(composer, 0)
            // Closes the group opened above. An unbalanced group would corrupt the slot table for
            // later items.
            composer.endReplaceGroup()

            // Closes the trace span that was opened at the top of the body.
            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            // Keeps the row and its remembered action from the last composition without running
            // the body.
            composer.skipToGroupEnd()
        }
    }
}
