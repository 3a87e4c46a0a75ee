package com.tortetra.zalretia.base.ui

import androidx.compose.ui.graphics.Color

// Shared UI palette: text greys, page background, primary purple, and the answer states of the
// 3D choice buttons (top face *_fg, lower edge *_bg).
val color_111 = Color(0xFF111111)
val color_333 = Color(0xFF333333)
val color_666 = Color(0xFF666666)
val color_999 = Color(0xFF999999)
val color_FFF = Color(0xFFFFFFFF)
val color_bg = Color(0xFFF6F7FB)
val color_primary = Color(0xFF9087F2)
val color_right = Color(0xFF46D830)
val color_error = Color(0xFFFF4C4C)
val user_wrong = Color(0xFFFF3838)

val right_fg = Color(0xFFF2FFC6)
val right_bg = Color(0xFFDBF38C)
val wrong_fg = Color(0xFFFFECEC)
val wrong_bg = Color(0xFFFFD0D0)
val btn_select_fg = Color(0xFFEDEBFF)
val btn_select_bg = Color(0xFFA7A3F1)

val DisableBtn_fg = Color(0xFFE5E5E5)
val DisableBtn_bg = Color(0xFFCCCCCC)
val DisableBtn_text = Color(0xFF999999)
