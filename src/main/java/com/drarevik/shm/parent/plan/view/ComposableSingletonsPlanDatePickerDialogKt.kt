/*
 * Supplies the confirm and dismiss button contents for a date picker dialog, each a RowScope
 * composable showing localized text from string resources.
 */
package com.drarevik.shm.parent.plan.view

import Res.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.tortetra.common.util.getString2

object ComposableSingletonsPlanDatePickerDialogKt {
    val confirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = getString2(R.string.confirm))
    }

    val dismissButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = getString2(R.string.cancel))
    }
}
