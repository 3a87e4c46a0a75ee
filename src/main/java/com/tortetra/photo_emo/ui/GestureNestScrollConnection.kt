/*
 * Nested scroll connection driven by two caller-visible flags. onPostScroll records positive-y
 * leftover scroll in scrolledForward. onPreScroll consumes everything while allowPreFling is set.
 * Fling callbacks use the defaults.
 */
package com.tortetra.photo_emo.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class GestureNestScrollConnection : NestedScrollConnection {

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {

        // Nothing here clears the flag, so it stays true until a caller resets it.
        if (available.y > 0) {
            scrolledForward = true
        }

        // Returning all of available claims the leftover, so no ancestor receives it.
        return available
    }

    var scrolledForward: Boolean = false

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {

        // This takes the whole delta before the child scrolls, so the child gets nothing.
        if (allowPreFling)
            return available

        return super.onPreScroll(available, source)
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        return super.onPreFling(available)
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        return super.onPostFling(consumed, available)
    }

    var allowPreFling: Boolean = false
}
