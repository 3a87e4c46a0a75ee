/*
 * Holds two reusable composable lambdas for lazy-list items, each emitting a vertical spacer of
 * fixed height, 20 dp or 15 dp.
 */
package com.tortetra.zalretia.errpractice

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsErrPracticeViewKt {
    /**
     * Declared var, so callers can swap the lambda at runtime.
     */
    internal var spacer20Dp: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(20.dp))
    }

    internal var spacer15Dp: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(15.dp))
    }
}
