package com.tortetra.common.projectbase.model

enum class PracticeType {
    NONE,               //未知
    DAILY,              //基础测
    WEAK,               //强化突破
    ERROR_BOOK,         //错题巩固
    UNIT,               //单元检测
    REVIEW_PLAN,        //复习计划
    ERR_WEAK_PLAN,      //漏洞强化计划
    PET_PLAN,           //养宠物的错题巩固
    TODAY_ERR,          //疑难暂时跳过的错词再练
    VIEW_ERROR_WORDS,   //查看错词
    OTHER,              //其他
    EXAM_VOCABULARY_LEARN_PLAN, //期末复习学习
    EXAM_VOCABULARY_REVIEW_PLAN,    //期末复习测试
    ERROR_BOOK_RANGE    //自由设置错题巩固
    ;

    /**
     * 是否是计划练习
     */
    fun isPlanPractice(): Boolean {
        // Only these four count as plan practice, and PET_PLAN is not one of them. A new plan type
        // must be added here.
        return this in listOf(REVIEW_PLAN, ERR_WEAK_PLAN, EXAM_VOCABULARY_LEARN_PLAN, EXAM_VOCABULARY_REVIEW_PLAN)
    }
}
