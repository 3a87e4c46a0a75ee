/*
 * Holds one recognized line or single character: its corner coordinates, content, confidence,
 * center, rotation, optional bitmap, pinyin and source image name, plus a Compose state for its
 * answer status. The bitmap and answer state use custom serializers, and the answer state field is
 * nullable, so answerState() recreates it on demand.
 */
package com.tortetra.common.projectbase.model

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.tortetra.common.util.NullableAnswerStateSerializer
import com.tortetra.common.util.NullableBitmapSerializer
import kotlinx.serialization.Serializable

/**
 * 识别的每一句话和被拆分的每一个字
 */
@Serializable
data class PRTextResultLineWordUnit(
    val coord: List<PRWordCoordinate>,//坐标组
    var content: String = "",//单个字与句子的内容
    val conf: Float,//识别置信度
    val center_point: PRWordCoordinate,//中心坐标
    var angle: Float,//文字的旋转角度
    @Serializable(with = NullableBitmapSerializer::class)
    var picture: Bitmap? = null,//文本图片
    var pinyin: String? = "",//拼音
    var oriPicId: String? = "",//该句子/页面的图片的名称
    /**
     * 该单元的作答状态
     */
    @Serializable(with = NullableAnswerStateSerializer::class)
    private var answerState: MutableState<AnswerState>? = mutableStateOf(AnswerState.UNANSWERED)

) {
    /**
     * 可以理解为该对象中内容是否为空
     */
    fun isEmpty(): Boolean {
        // Only content decides this, so a unit with real coordinates but "" content still counts
        // as empty.
        return content.isEmpty()
    }

    companion object {
        fun empty(): PRTextResultLineWordUnit {
            // Four zero corners, zero confidence, zero angle and no picture; pinyin and oriPicId
            // keep their "" defaults.
            return PRTextResultLineWordUnit(
                listOf(
                    PRWordCoordinate(
                        0, 0
                    ),
                    PRWordCoordinate(
                        0, 0
                    ),
                    PRWordCoordinate(
                        0, 0
                    ),
                    PRWordCoordinate(
                        0, 0
                    )
                ),
                "",
                0f,
                PRWordCoordinate(0, 0),
                0f,
                null,
                answerState = mutableStateOf(AnswerState.UNANSWERED)
            )
        }
    }

    /**
     * Use this instead of the field: a null field is replaced once by a new UNANSWERED state, and
     * later calls return that same instance so Compose observers keep tracking one state.
     */
    fun answerState(): MutableState<AnswerState> {
        if (answerState == null) {
            answerState = mutableStateOf(AnswerState.UNANSWERED)
        }
        return answerState!!
    }

}
