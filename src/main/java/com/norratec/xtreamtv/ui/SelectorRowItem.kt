/*
 * Draws one label-value pair of a lazy list as a SelectorItem and keeps its click action across
 * recompositions. invoke first works out change flags for the scope and the index, then either
 * skips the whole row or reads the pair at index. It reuses or builds a SelectOptionAction for the
 * pair's value, shares the two MutableState holders with it, and draws SelectorItem with the label
 * and that action.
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

class SelectorRowItem(
    private val items: List<Pair<String, Any>>,
    private val onOptionSelected: MutableState<(Any?) -> Unit>,
    private val showSelectorDialog: MutableState<SettingsPickerType?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left bits 6 empty, the scope is compared here: 4 means changed, 2 means
        // unchanged.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }

        // The index is handled the same way in bits 48: 32 if it differs from the last pass, 16 if
        // equal.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }

        // Masked by 147, the flags equal 146 only when bits 2, 16 and 128 are set and bit 1 is
        // clear. For example, an unchanged scope (2) and an unchanged index (16) can skip, but
        // only while the composer also allows skipping.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }

            val pair = this.items[index]
            composer.startReplaceGroup(-1219747295)
            sourceInformation(composer, "C*3329@144580L158,3327@144478L290:LiveSection.kt#lq5snj")

            val label = pair.first
            val selectedValue = pair.second
            sourceInformationMarkerStart(composer, 1069035102, "CC(remember):LiveSection.kt#9igjgp")
            val invalid = composer.changedInstance(selectedValue)
            var remembered = composer.rememberedValue()
            // The action is rebuilt only on the first pass or when the value is a different
            // instance. Otherwise the stored action is reused, together with the state holders it
            // captured then.
            if (invalid || remembered === Composer.Empty) {
                remembered = SelectOptionAction(selectedValue, onOptionSelected, showSelectorDialog)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val click = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)

            val row: @Composable () -> Unit = {
                SelectorItem(label, click)
            }
            // A composable lambda is compiled to a function taking the composer and change flags.
            @Suppress("UNCHECKED_CAST")
            (row as Function2<Composer, Int, Unit>).invoke(composer, 0)
            // This must pair with startReplaceGroup above, so the row's group closes before
            // tracing ends.
            composer.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }

        } else {
            // Nothing changed, so the row drawn last time stays as it is.
            composer.skipToGroupEnd()
        }
    }
}
