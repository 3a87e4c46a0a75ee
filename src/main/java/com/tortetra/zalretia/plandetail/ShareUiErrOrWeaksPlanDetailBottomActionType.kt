package com.tortetra.zalretia.plandetail

/**
 * 共享 UI 模块错题/弱项巩固计划任务详情底部按钮动作类型。
 */
enum class ShareUiErrOrWeaksPlanDetailBottomActionType {
    /** 查看完整学情 */
    ViewFullStudyRecord,

    /** 去练习 */
    Practice
}
