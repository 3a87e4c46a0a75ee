/*
 * Renders the fixed label 重新加载 as text; it is private to this file.
 */
package com.drarevik.pratices.ui.practice.chinese.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun ReloadLabel(scope: RowScope) {
    Text("重新加载")
}
