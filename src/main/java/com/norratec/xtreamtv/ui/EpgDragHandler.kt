/*
 * Turns drag gestures into grid scrolling. Each drag step is consumed and subtracted from both
 * scroll offsets, which jump to the new value without animation and are clamped at zero.
 */
package com.norratec.xtreamtv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EpgDragHandler(
    private val scope: CoroutineScope,
    private val scrollX: Animatable<Float, AnimationVector1D>,
    private val scrollY: Animatable<Float, AnimationVector1D>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, dragAmount ->
            change.consume()
            scope.launch {
                // snapTo suspends, so it runs in the launched coroutine. Subtracting the delta
                // makes the content follow the finger: dragging right by 30 from scrollX 100 gives
                // 70, and from 10 it clamps to 0.
                scrollX.snapTo((scrollX.value - dragAmount.x).coerceAtLeast(0f))
                scrollY.snapTo((scrollY.value - dragAmount.y).coerceAtLeast(0f))
            }
        }
    }
}
