/*
 * Gives the labels for the check-answer and reset buttons as composable RowScope lambdas that a
 * button can take as its content.
 */
package com.drarevik.pratices.ui.practice.math

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 检查答案按钮内容
 */
@Composable
internal fun renderFirstButton(): @Composable RowScope.() -> Unit {
    return {
        Text("检查答案")
    }
}

/**
 * 重置按钮内容
 */
@Composable
internal fun renderSecondButton(): @Composable RowScope.() -> Unit {
    return {
        Text("重置")
    }
}
