/*
 * Wraps each passage piece as either a word or a blank for rendering.
 */
package com.drarevik.pratices.ui.practice.english.views.englishfillwidget

// --- 辅助：渲染项定义 ---
private sealed class RenderItem {
    data class Word(val content: String) : RenderItem()
    data class Blank(val data: ClozeQuestion.Part.Blank) : RenderItem()
}
