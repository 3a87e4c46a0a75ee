package com.tortetra.zalretia.plandetail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Kept in an object so each lambda is one shared instance and never changes identity between
 * recompositions.
 */
internal object ComposableSingletonsErrOrWeaksPlanDetailViewKt {
    // Trailing spacer item at the end of the plan detail list.
    val lambdaBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.size(24.dp))
    }
}
