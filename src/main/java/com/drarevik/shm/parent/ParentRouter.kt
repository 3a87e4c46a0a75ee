package com.drarevik.shm.parent

import com.tortetra.navigation.IZRouter

class ParentRouter : IZRouter() {

    /**
     * Route names are the strings callers navigate by. Renaming one here breaks every caller that
     * still uses the old string.
     */
    override fun registerRoutes() {
        registerRoute("parent_setting_page", content = ComposableSingletons.ParentRouterKt.settingHome)
        registerRoute("parent_setting_account_manage_page", content = ComposableSingletons.ParentRouterKt.kidManager)
        // Two registration calls, register and registerRoute, are mixed in this list. Keep each
        // page on the call it already uses, because how they differ is defined in IZRouter.
        register("parent_setting_avatar_page", content = ComposableSingletons.ParentRouterKt.avatarDiy)
        register("parent_pwd_reset_page", content = ComposableSingletons.ParentRouterKt.pwdReset)
        registerRoute("parent_setting_about_page", content = ComposableSingletons.ParentRouterKt.about)
        registerRoute("parent_setting_thx_page", content = ComposableSingletons.ParentRouterKt.thanks)
        register("parent_setting_kid_edit_page", content = ComposableSingletons.ParentRouterKt.kidEdit)
        registerRoute("parent_setting_feedback_page", content = ComposableSingletons.ParentRouterKt.feedback)
        registerRoute("parent_setting_report_page", content = ComposableSingletons.ParentRouterKt.report)
        register("parent_plan_create_choose_page", content = ComposableSingletons.ParentRouterKt.planCreateChoose)
        // This route name holds the review plan create page. The error-book create page has its
        // own route name two lines below.
        register("parent_plan_create_page", content = ComposableSingletons.ParentRouterKt.reviewPlanCreate)
        register("parent_err_book_plan_create_page", content = ComposableSingletons.ParentRouterKt.errAndWeaksPlanCreate)
        register("parent_err_book_plan_detail_page", content = ComposableSingletons.ParentRouterKt.errAndWeaksPlanDetail)
        register("parent_err_book_plan_modify_page", content = ComposableSingletons.ParentRouterKt.errAndWeaksPlanModify)
        register("parent_plan_daily_page", content = ComposableSingletons.ParentRouterKt.dailyPlanView)
        register("parent_plan_review_page", content = ComposableSingletons.ParentRouterKt.reviewPlanDetail)
        register("parent_plan_daily_words_manage_page", content = ComposableSingletons.ParentRouterKt.chineseDailyWordsManage)
        registerRoute("parent_plan_history_page", content = ComposableSingletons.ParentRouterKt.planHistory)
        registerRoute("parent_setting_vip_code_page", content = ComposableSingletons.ParentRouterKt.vipCode)
        register("parent_english_question_type_setting_page", content = ComposableSingletons.ParentRouterKt.englishQuestionTypeSetting)
        register("parent_ket_learn_plan_create_page", content = ComposableSingletons.ParentRouterKt.ketLearnPlanCreate)
        register("parent_ket_learn_plan_detail_page", content = ComposableSingletons.ParentRouterKt.ketLearnPlanDetail)
        register("parent_ket_review_plan_create_page", content = ComposableSingletons.ParentRouterKt.ketReviewPlanCreate)
        register("parent_ket_review_plan_detail_page", content = ComposableSingletons.ParentRouterKt.ketReviewPlanDetail)
    }
}
