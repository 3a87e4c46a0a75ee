/*
 * Pairs each practice page route name with a composable content taken from
 * ComposableSingletons.PracticeRouterKt. Every call happens inside registerRoutes. Most routes go
 * through registerWithArgument, while practice_record_page, practice_today_err_book_page and
 * practice_test_page go through register.
 */
package com.drarevik.pratices

import com.tortetra.navigation.IZRouter

/**
 * 做题和路由组件
 */
class PracticeRouter : IZRouter() {
    override fun registerRoutes() {
        // Each call pairs one route name string with one content value; no name is registered
        // twice.
        registerWithArgument("practice_preview_page", content = ComposableSingletons.PracticeRouterKt.questionPreviewRoute)
        registerWithArgument("practice_photo_page", content = ComposableSingletons.PracticeRouterKt.photoTakeRoute)
        registerWithArgument("practice_report_page", content = ComposableSingletons.PracticeRouterKt.practiceReportRoute)
        registerWithArgument("practice_print_page", content = ComposableSingletons.PracticeRouterKt.printRoute)
        registerWithArgument("practice_weak_point_page", content = ComposableSingletons.PracticeRouterKt.weakPointRoute)
        //单元测试
        registerWithArgument("practice_unit_page", content = ComposableSingletons.PracticeRouterKt.unitPracticeRoute)

        //错题本、小目标
        registerWithArgument("practice_err_book_page", content = ComposableSingletons.PracticeRouterKt.errNoteBookRoute)
        // The pages that share the practice_err prefix all use registerWithArgument.
        registerWithArgument("practice_err_practice_page", content = ComposableSingletons.PracticeRouterKt.errPracticeRoute)
        registerWithArgument("practice_err_book_high_rate_and_weak_page", content = ComposableSingletons.PracticeRouterKt.errHighRateRoute)
        registerWithArgument("practice_err_book_detail_page", content = ComposableSingletons.PracticeRouterKt.errBookAllRoute)
        registerWithArgument("practice_err_book_weak_page", content = ComposableSingletons.PracticeRouterKt.errBookWeakRoute)
        //坚持打卡
        registerWithArgument("practice_continue_sign_page", content = ComposableSingletons.PracticeRouterKt.continueSignRoute)
        //记录
        register("practice_record_page", content = ComposableSingletons.PracticeRouterKt.practiceRecordRoute)
        // The list and detail record pages take the map form, unlike practice_record_page just
        // above.
        registerWithArgument("practice_record_list_page", content = ComposableSingletons.PracticeRouterKt.recordListRoute)
        registerWithArgument("practice_record_detail_page", content = ComposableSingletons.PracticeRouterKt.recordDetailRoute)
        // Like practice_record_page, these two take a Bundle (register) instead of a map
        // (registerWithArgument).
        register("practice_today_err_book_page", content = ComposableSingletons.PracticeRouterKt.todayErrNoteBookRoute)
        register("practice_test_page", content = ComposableSingletons.PracticeRouterKt.practiceTestRoute)
        // The English, Chinese and math practice pages each have their own route, all in the map
        // form.
        registerWithArgument("practice_eng_page", content = ComposableSingletons.PracticeRouterKt.englishPracticeRoute)
        registerWithArgument("practice_chinese_page", content = ComposableSingletons.PracticeRouterKt.chinesePracticeRoute)
        registerWithArgument("practice_math_page", content = ComposableSingletons.PracticeRouterKt.mathPracticeRoute)
    }
}
