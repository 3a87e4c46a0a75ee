package com.tortetra.photo_emo.ui.picker

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

/**
 * PhotoPicker 的约束共享。
 * 都是填满父容器的尺寸，全铺。
 */
internal val PhotoPickerFillConstraints: ConstrainScope.() -> Unit = {
    width = Dimension.fillToConstraints
    height = Dimension.fillToConstraints
    centerTo(parent)
}
