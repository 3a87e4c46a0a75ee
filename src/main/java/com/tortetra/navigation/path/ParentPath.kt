/*
 * Groups the parent-side route strings as compile-time constants, each a plain snake_case name
 * with no {placeholder}, so fillPathParam has nothing to replace in them. Because const values are
 * inlined into the code that reads them, a changed value only takes effect after that code is
 * recompiled.
 */
package com.tortetra.navigation.path

object ParentPath {
    /**
     * Entry route of the parent section; the setting routes below all start their values with
     * parent_setting_.
     */
    const val parentHome = "parent_home"
    const val parentSettingPage = "parent_setting_page"
    const val parentSettingAccountManagePage = "parent_setting_account_manage_page"
    const val parentSettingAvatarPage = "parent_setting_avatar_page"
    const val parentSettingAboutPage = "parent_setting_about_page"
    const val parentSettingThxPage = "parent_setting_thx_page"
    const val parentSettingKidEditPage = "parent_setting_kid_edit_page"
    const val parentSettingFeedbackPage = "parent_setting_feedback_page"
    const val parentSettingReportPage = "parent_setting_report_page"
    const val parentPwdResetPage = "parent_pwd_reset_page"

    /**
     * Plan creation routes: a choose page and a generic create page come first, then three
     * err_book plan routes for create, detail and modify.
     */
    const val parentPlanCreateChoosePage = "parent_plan_create_choose_page"
    const val parentPlanCreatePage = "parent_plan_create_page"
    const val parentErrBookPlanCreatePage = "parent_err_book_plan_create_page"
    const val parentErrBookPlanDetailPage = "parent_err_book_plan_detail_page"
    const val parentErrBookPlanModifyPage = "parent_err_book_plan_modify_page"

    // 计划模块
    const val parentPlanDailyPage = "parent_plan_daily_page"
    const val parentPlanReviewPage = "parent_plan_review_page"
    const val parentPlanDailyWordsManagePage = "parent_plan_daily_words_manage_page"
    const val parentPlanHistoryPage = "parent_plan_history_page"

    const val parentSettingVipCodePage = "parent_setting_vip_code_page"
    const val parentEnglishQuestionTypeSettingPage = "parent_english_question_type_setting_page"

    /**
     * KET learn and KET review plans each get a create route and a detail route.
     */
    const val parentKetLearnPlanCreatePage = "parent_ket_learn_plan_create_page"
    const val parentKetLearnPlanDetailPage = "parent_ket_learn_plan_detail_page"

    const val parentKetReviewPlanCreatePage = "parent_ket_review_plan_create_page"
    const val parentKetReviewPlanDetailPage = "parent_ket_review_plan_detail_page"


}
