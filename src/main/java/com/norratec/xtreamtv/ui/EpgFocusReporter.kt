/*
 * Tells the caller which program now sits under the EPG focus, from the focused row and time held
 * in Compose state. The last reported program is kept in shared state, so repeated calls with
 * unchanged focus fire the callback only once.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgChannel
import com.norratec.xtreamtv.data.EpgProgram

internal fun reportFocusedProgram(
    channels: List<EpgChannel?>,
    onProgramFocused: (program: EpgProgram, channel: EpgChannel) -> Unit,
    focusedChannelIndex: MutableIntState,
    focusedTime: MutableLongState,
    lastReportedProgram: MutableState<EpgProgram?>
) {
    // A null slot or an out-of-range row ends the call with nothing reported.
    val channel = channels.getOrNull(focusedChannelIndex.intValue) ?: return
    val program = getProgramAt(channels, focusedChannelIndex.intValue, focusedTime.longValue)
    // Report only when the focused program actually changes.
    if (program != null && program != lastReportedProgram.value) {
        lastReportedProgram.value = program
        onProgramFocused(program, channel)
    }
}
