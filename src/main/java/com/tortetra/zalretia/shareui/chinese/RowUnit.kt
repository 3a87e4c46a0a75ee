package com.tortetra.zalretia.shareui.chinese

/** 排版行中的一项，带像素宽度。 */
internal sealed interface RowUnit { val widthPx: Float }
