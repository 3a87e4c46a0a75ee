package com.tortetra.photo_emo.ui.picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.qhplus.emo.ui.core.TopBarItem
import cn.qhplus.emo.ui.core.TopBarTextItem

/**
 * The look of the photo picker: grid cells, top bar, and the text editor's colours, size and cursor.
 * [topBarSendFactory] makes the send item of the top bar from (canSendSelf, maxSelectCount, selectedCount, enable,
 * onClick): with canSendSelf the shown photo itself is sent, so no count is shown.
 */
class PhotoPickerConfig(
    val cellMinSize: Dp = 88.dp,
    val cellSpacing: Dp = 2.dp,
    val topBarBgColor: Color = Color(0xFF1E1E1E),
    val colorPaints: List<Color> = listOf(Color.White, Color.Black, Color(0xFFFA5151), Color(0xFFFFC300), Color(0xFF07C160), Color(0xFF10AEFF), Color(0xFF9087F2)),
    val textSize: TextUnit = 24.sp,
    val cursorColor: Color = Color(0xFF9087F2),
    val topBarSendFactory: (Boolean, Int, Int, Boolean, () -> Unit) -> TopBarItem = { canSendSelf, maxSelectCount, selectedCount, enable, onClick ->
        TopBarTextItem(
            text = { if (canSendSelf || maxSelectCount <= 1) "完成" else "完成($selectedCount/$maxSelectCount)" },
            color = Color.White,
            enable = enable,
            onClick = onClick,
        )
    },
)

val DefaultPhotoPickerConfig = PhotoPickerConfig()

/** The picker's config; a [PhotoPickerConfigProvider] provides it around the picker's screens. */
val LocalPhotoPickerConfig = staticCompositionLocalOf<PhotoPickerConfig> { error("no PhotoPickerConfig provided") }

/** Provides a [PhotoPickerConfig] through [LocalPhotoPickerConfig] to [content]. */
interface PhotoPickerConfigProvider {
    @Composable
    fun Provide(content: @Composable () -> Unit)
}
