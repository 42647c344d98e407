/*
 * Turns nested-scroll drags into a pull distance held in pullState, which moves at half the drag
 * speed. Pre-scroll shrinks an existing pull, post-scroll grows it only when the list rests at its
 * very top, and pre-fling resets it and decides on refresh. The refresh lambda is read from State
 * when fired, so the latest one runs.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class PullRefreshConnection(
    private val pullState: MutableFloatState,
    private val refreshing: Boolean,
    private val listState: LazyListState,
    private val threshold: Float,
    private val currentRefreshState: State<() -> Unit>
) : NestedScrollConnection {

    // While pulled down, an upward drag shrinks the pull before the list scrolls.
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.UserInput && available.y < 0f && pullState.floatValue > 0f) {
            val before = pullState.floatValue
            // Pull moves at half the drag, so consumption is capped at twice the pull; e.g. pull
            // 30 and drag -100 consume -60 and leave 0.
            val consume = maxOf(available.y, -before * 2f)
            val next = (before + consume / 2f).coerceAtLeast(0f)
            pullState.floatValue = next
            return Offset(0f, consume)
        }
        return Offset.Zero
    }

    // A downward drag left over at the top of the list grows the pull, capped at 1.75 thresholds.
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        if (source == NestedScrollSource.UserInput && available.y > 0f && !refreshing &&
            listState.firstVisibleItemIndex == 0 &&
            listState.firstVisibleItemScrollOffset == 0
        ) {
            // A leftover drag of 40 adds 20, and the whole drag is reported consumed.
            pullState.floatValue = (pullState.floatValue + available.y / 2f).coerceAtMost(threshold * 1.75f)
            return Offset(0f, available.y)
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        val released = pullState.floatValue > 0f
        // Both checks read the pull before the reset below; a pull exactly at threshold triggers
        // refresh.
        val shouldRefresh = pullState.floatValue >= threshold
        pullState.floatValue = 0f
        if (shouldRefresh && !refreshing) {
            currentRefreshState.value()
        }
        // Consuming the velocity only after a real pull keeps the list from flinging once the
        // gesture ends.
        return if (released) Velocity(0f, available.y) else Velocity.Zero
    }
}
