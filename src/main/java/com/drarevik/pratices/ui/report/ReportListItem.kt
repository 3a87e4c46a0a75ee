/*
 * Immutable list-entry record tagged by itemType, with an optional single question, title,
 * question list and error and total counts.
 */
package com.drarevik.pratices.ui.report

import androidx.compose.runtime.MutableState
import com.tortetra.base.model.BaseBean
import com.tortetra.common.projectbase.model.QuestionBean

data class ReportListItem(
    val itemType:ReportItemType,
    val question : QuestionBean?=null,
    val titleStr:String?=null,
    val questions : List<QuestionBean>?=null,
    val errCount : Int? = 0,
    val totalCount : Int? = 0,
    val isShow : MutableState<Boolean>? = null,
    val index : Int = 0,
):BaseBean()
