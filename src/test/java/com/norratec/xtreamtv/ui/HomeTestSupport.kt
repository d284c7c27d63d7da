/*
 * Helpers for Robolectric tests that drive Compose content shown in dialogs. waitUntil advances
 * the main looper while real time passes. resetComposeFrames clears the pending-frame flags so
 * that a new composition gets frames. dialogSemantics finds the Compose root in the latest
 * dialog's window, lays it out and returns its merged semantics tree. The SemanticsNode extensions
 * flatten that tree, read each node's texts and content descriptions, and click by label. A test
 * calls resetComposeFrames first, then alternates waitUntil with dialogSemantics queries.
 */
package com.norratec.xtreamtv.ui

import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper (and real time, for coroutine delays and IO) until [done] holds. */
fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    // The deadline uses wall-clock time because looper time is advanced separately. Each pass
    // sleeps 10 ms for background threads and then idles 20 ms of looper time, so the default 5000
    // ms allows at most about 5000 / 10 = 500 passes.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/**
 * Robolectric clears the main looper between tests but not the frame flags of Compose's main
 * dispatcher and the Choreographer: a frame an earlier test left pending would never come, and
 * no frame would follow. Call before composing and after the test.
 */
fun resetComposeFrames() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (name in listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch")) {
        // If a field is absent, getDeclaredField throws NoSuchFieldException and the calling test
        // fails here.
        AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }
        .setBoolean(Choreographer.getInstance(), false)
}

/**
 * The merged semantics root of the Compose content in the latest dialog's window, measured and laid
 * out first: Robolectric does not draw that window, and Compose lays out moved content as it draws.
 */
fun dialogSemantics(): SemanticsNode {
    // Depth-first search for the first view that is a ViewRootForTest, which is the Compose host
    // view.
    fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // Each !! throws if the dialog has no window or holds no Compose content.
    val root = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    root.measureAndLayoutForTest()
    return root.semanticsOwner.rootSemanticsNode
}

/**
 * Pre-order flattening: the node itself comes first, then each child's subtree in order.
 */
fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

/** Texts and content descriptions of this node (merged, so a clickable row holds its children's). */
fun SemanticsNode.labels(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun SemanticsNode.allLabels(): List<String> = all().flatMap { it.labels() }

/** Clicks the clickable node that shows [label]. */
fun SemanticsNode.click(label: String) {
    // first throws NoSuchElementException when no node both shows the label and has a click
    // action.
    all().first { label in it.labels() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()
}
