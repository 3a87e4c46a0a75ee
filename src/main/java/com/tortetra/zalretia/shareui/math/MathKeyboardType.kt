/*
 * Lists the two keyboard kinds; MathPracticeItemConfig uses NUMBER unless another is given.
 */
package com.tortetra.zalretia.shareui.math

enum class MathKeyboardType {
    NUMBER,
    COMPARISON,
}
