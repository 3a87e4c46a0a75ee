/*
 * Binds each route name for the parent settings and plan pages to content held on ParentRouterKt,
 * and ParentModule.setup installs it. Navigation looks pages up by these route strings, so
 * renaming one changes the string callers must pass.
 */
package com.drarevik.shm.parent

import com.tortetra.navigation.IZRouter

class ParentRouter : IZRouter() {

    /**
     * Registers 24 routes: 8 without arguments and 16 with them. A new page needs a route string
     * here and matching content on ParentRouterKt.
     */
    override fun registerRoutes() {
        register("parent_setting_page", content = ParentRouterKt.settingHome)
        register("parent_setting_account_manage_page", content = ParentRouterKt.kidManager)
        // Pages that take no arguments go through register; pages that read a Map of arguments
        // go through registerWithArgument.
        registerWithArgument("parent_setting_avatar_page", content = ParentRouterKt.avatarDiy)
        registerWithArgument("parent_pwd_reset_page", content = ParentRouterKt.pwdReset)
        register("parent_setting_about_page", content = ParentRouterKt.about)
        register("parent_setting_thx_page", content = ParentRouterKt.thanks)
        registerWithArgument("parent_setting_kid_edit_page", content = ParentRouterKt.kidEdit)
        register("parent_setting_feedback_page", content = ParentRouterKt.feedback)
        register("parent_setting_report_page", content = ParentRouterKt.report)
        registerWithArgument("parent_plan_create_choose_page", content = ParentRouterKt.planCreateChoose)
        // This generically named route opens the review plan creator, not the choose page
        // registered just above.
        registerWithArgument("parent_plan_create_page", content = ParentRouterKt.reviewPlanCreate)
        // The three err_book routes, for create, detail and modify, all use the ErrAndWeaks
        // content family.
        registerWithArgument("parent_err_book_plan_create_page", content = ParentRouterKt.errAndWeaksPlanCreate)
        registerWithArgument("parent_err_book_plan_detail_page", content = ParentRouterKt.errAndWeaksPlanDetail)
        registerWithArgument("parent_err_book_plan_modify_page", content = ParentRouterKt.errAndWeaksPlanModify)
        registerWithArgument("parent_plan_daily_page", content = ParentRouterKt.dailyPlanView)
        registerWithArgument("parent_plan_review_page", content = ParentRouterKt.reviewPlanDetail)
        // The daily words manage route opens the Chinese daily words content.
        registerWithArgument("parent_plan_daily_words_manage_page", content = ParentRouterKt.chineseDailyWordsManage)
        register("parent_plan_history_page", content = ParentRouterKt.planHistory)
        register("parent_setting_vip_code_page", content = ParentRouterKt.vipCode)
        // The English question type settings route and the four KET plan routes below it all take
        // arguments.
        registerWithArgument("parent_english_question_type_setting_page", content = ParentRouterKt.englishQuestionTypeSetting)
        registerWithArgument("parent_ket_learn_plan_create_page", content = ParentRouterKt.ketLearnPlanCreate)
        registerWithArgument("parent_ket_learn_plan_detail_page", content = ParentRouterKt.ketLearnPlanDetail)
        registerWithArgument("parent_ket_review_plan_create_page", content = ParentRouterKt.ketReviewPlanCreate)
        registerWithArgument("parent_ket_review_plan_detail_page", content = ParentRouterKt.ketReviewPlanDetail)
    }
}
