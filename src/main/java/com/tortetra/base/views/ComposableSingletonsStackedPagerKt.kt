package com.tortetra.base.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed, hard-coded button labels, each held as a single shared lambda instance.
 */
internal object ComposableSingletonsStackedPagerKt {
    /** Content of the "Add" button. */
    val addButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Add")
    }

    /** Content of the "Del First" button. */
    val deleteFirstContent: @Composable RowScope.() -> Unit = {
        Text(text = "Del First")
    }
}
