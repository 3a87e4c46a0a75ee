/*
 * Defines a top-level composable block for a lazy list item. It shows one fixed message in the
 * hint text color at 14 sp, centered horizontally in a full-width box set 120 dp below the top.
 */
package com.tortetra.biz.user.vip.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.hintTextColor

val itemContent: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 120.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The message text is hard-coded here rather than read from string resources.
        Text(
            text = "暂无会员明细",
            style = customTextStyle(color = hintTextColor(), fontSize = 14.sp)
        )
    }
}
