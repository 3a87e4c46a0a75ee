package com.drarevik.pratices.ui.photorecg

import com.tortetra.base.model.BaseBean

/**
 * 图片识别返回Bean
 */
data class PicRecogResultBean(
    val results: List<PicRecogQuestionBean>?,
) : BaseBean()
