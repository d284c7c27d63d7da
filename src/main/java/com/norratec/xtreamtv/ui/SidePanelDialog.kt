/*
 * Shows content as a side panel in its own dialog window, sliding it in from the right edge when
 * it first appears.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Full-height panel on the right screen edge that slides in, as the notification drawer does;
 * Back or a touch outside calls onDismiss.
 */
@Composable
fun SidePanelDialog(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    // usePlatformDefaultWidth false lets the dialog fill the screen width, so the panel can sit at
    // the right edge. decorFitsSystemWindows false lets the window reach under the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The state starts hidden with visible as its target, so the enter slide plays once when
        // the dialog first composes. remember keeps the slide from restarting on recomposition.
        val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
            AnimatedVisibility(
                visibleState = visibleState,
                enter = slideInHorizontally { it },
                exit = slideOutHorizontally { it }
            ) {
                content()
            }
        }
    }
}
