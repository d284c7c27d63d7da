/*
 * Callable wrapper that, when invoked, pushes an EpgDetail screen for the held source onto the
 * settings back stack.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.EpgSourceMetadata

class OpenEpgDetailAction(private val ep: EpgSourceMetadata, private val backStack: MutableState<List<SettingsScreen>>) : () -> Unit
{
    override fun invoke()
    {
        pushSettingsScreen(backStack, SettingsScreen.EpgDetail(ep))
    }
}
