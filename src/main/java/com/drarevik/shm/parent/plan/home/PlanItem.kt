/*
 * Holds one plan's subject, type, status, progress and dates; every field is nullable except type,
 * which is a var and so can be reassigned.
 */
package com.drarevik.shm.parent.plan.home

import com.google.gson.annotations.SerializedName
import com.tortetra.base.model.BaseBean

/**
 * Gson fills subType from the JSON key planSubtype, and startDate and endDate default to null.
 */
data class PlanItem(
    val planId:String?,// 计划ID
    val planName:String?,// 计划名称
    val subject:Int?,// 科目ID
    val planType:Int?,// 计划类型
    @SerializedName("planSubtype")
    val subType:Int?,// 子类型
    val planStatus:Int?,// 计划状态
    val currentProgress:String?,// 当前进度
    val currentProcess:Int?,// 当前进展
    val expectedProcess:Int?,// 预计进展
    val expectedDate:String?,// 预计完成日期
    val completedDate:String?,// 完成日期
    val remainCount:Int?,// 剩余数量
    var type: PlanItemType,
    val progressLagLevel: Int?,
    val startDate: String? = null,
    val endDate: String? = null
):BaseBean()
