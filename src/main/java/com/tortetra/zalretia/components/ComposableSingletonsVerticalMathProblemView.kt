/*
 * Holds the check-answer and reset button labels as top-level composable lambdas, built once and
 * reused as button content.
 */
package com.tortetra.zalretia.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents of VerticalMathProblemView
internal val checkAnswerButtonContent: @Composable RowScope.() -> Unit = {
    Text("检查答案")
}

internal val resetButtonContent: @Composable RowScope.() -> Unit = {
    Text("重置")
}
