package com.drarevik.pratices

import com.tortetra.navigation.IZRouter

/**
 * 做题和路由组件
 */
class PracticeRouter : IZRouter() {
    /**
     * Callers navigate by these route name strings, so renaming one breaks every caller that still
     * uses the old name.
     */
    override fun registerRoutes() {
        registerRouteWithArgument("practice_preview_page") { QuestionPreviewPage(it) }
        registerRouteWithArgument("practice_photo_page") { PhotoTakingPage(it) }
        registerRouteWithArgument("practice_report_page") { PracticeReportPage(it) }
        registerRouteWithArgument("practice_print_page") { PrintPage(it) }
        registerRouteWithArgument("practice_weak_point_page") { PracticePointPage(it) }
        //单元测试
        registerRouteWithArgument("practice_unit_page") { UnitPracticePage(it) }

        //错题本、小目标
        registerRouteWithArgument("practice_err_book_page") { ErrNoteBookPage(it) }
        registerRouteWithArgument("practice_err_practice_page") { ErrPracticePage(it) }
        registerRouteWithArgument("practice_err_book_high_rate_and_weak_page") { ErrHighRateMistakePage(it) }
        registerRouteWithArgument("practice_err_book_detail_page") { ErrSmartReviewPage(it) }
        registerRouteWithArgument("practice_err_book_weak_page") { ErrSmartWeakPage(it) }
        //坚持打卡
        registerRouteWithArgument("practice_continue_sign_page") { ContinueSignPage(it) }
        //记录
        registerRoute("practice_record_page") { PracticeRecordPage(it) }
        registerRouteWithArgument("practice_record_list_page") { PracticeRecordListPage(it) }
        registerRouteWithArgument("practice_record_detail_page") { PracticeRecordDetailPage(it) }
        // Like practice_record_page, these two use registerRoute instead of
        // registerRouteWithArgument.
        registerRoute("practice_today_err_book_page"){ TodayErrNoteBookPage(it) }
        registerRoute("practice_test_page") { TestPracticePage(it) }
        // The subject pages are registered under separate names; one route is registered for each
        // subject.
        registerRouteWithArgument("practice_eng_page") { EnglishPracticePage(it) }
        registerRouteWithArgument("practice_chinese_page") { ChinesePracticePage(it) }
        registerRouteWithArgument("practice_math_page") { MathPracticePage(it) }
    }
}
