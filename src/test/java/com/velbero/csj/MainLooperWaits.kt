package com.velbero.csj

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/*
 * What the tests wait for and read on screen. Room, the files, the network and the services answer
 * on their own threads, so the main looper is run until the value a test waits for has come.
 */

/**
 * Runs the main looper, moving Robolectric's clock by [step] each round, until [read] gives a
 * value; after [seconds] it fails with the message [shown] gives.
 */
fun <T : Any> awaitOnMainLooper(
    step: Duration = Duration.ZERO,
    seconds: Long = 20,
    shown: () -> String = { "timed out" },
    read: () -> T?,
): T {
    val deadline = System.currentTimeMillis() + seconds * 1_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        read()?.let { return it }
        check(System.currentTimeMillis() < deadline, shown)
        Thread.sleep(10)
    }
}

/** The Compose roots in a window's view tree. */
fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
}

fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/**
 * Closes a screen, then runs the main looper until it has stayed idle for a while: what Compose's
 * dispatcher, shared by the tests of a sandbox, was sent while the screen went down, also by work
 * still finishing on other threads, runs now; dropped with the looper, it would leave the later
 * screen tests waiting for ever.
 */
fun close(screen: ActivityController<*>?) {
    screen?.pause()?.stop()?.destroy()
    val main = shadowOf(Looper.getMainLooper())
    var quiet = 0
    while (quiet < 5) {
        quiet = if (main.isIdle) quiet + 1 else 0
        main.idle()
        Thread.sleep(20)
    }
}
