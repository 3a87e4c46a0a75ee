package com.tortetra.zalretia.shareui.math

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.style.ShareUiFontFamily

/**
 * 单题数据，包含题目内容和状态
 */
data class MathPracticeItemConfig(
    val questionId: String = "",
    val label: String = "",
    val question: String,
    val placeholder: String = "?",
    // 可选答案列表
    val answers: List<String> = emptyList(),
    val isLastQuestion: Boolean = false,
    val keyboardType: MathKeyboardType = MathKeyboardType.NUMBER,
    val fontSize: TextUnit = 40.sp,
    val fontFamily: FontFamily? = null,
    val shareUiFontFamily: ShareUiFontFamily? = null,
    // 字体和颜色参数
    val questionTextColor: Color = Color(0xFF333333), // 默认深灰色
    val questionFontWeight: FontWeight = FontWeight.Normal, // 默认正常字重
    val fractionTextColor: Color = Color(0xFF4C4C4C), // 分数颜色默认灰色
    val fractionFontWeight: FontWeight = FontWeight.Medium, // 分数字重默认中等
)
