/*
 * Models one tile of FlowRowInputView. The name is its text, and isShow gives only the initial
 * visibility.
 */
package com.drarevik.pratices.ui.practice.english.views.flowrowinput

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.tortetra.base.model.BaseBean

data class FlowRowListItem(
    val id: Int,
    val name: String,
    val isShow: Boolean = true,
    var posX: Float = 0f,
    var posY: Float = 0f,
    var width: Float = 0f,
    var height: Float = 0f,
) :
    BaseBean() {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, and a copy gets a fresh state
     * from isShow.
     */
    var showState: MutableState<Boolean> = mutableStateOf(isShow)
}
