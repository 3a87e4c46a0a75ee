/*
 * Collects practice-area route strings as compile-time constants. Each value is a plain
 * practice_..._page name without a {placeholder}, so fillPathParam would leave every one
 * unchanged.
 */
package com.tortetra.navigation.path

object PracticePath {
    const val practiceEngPage = "practice_eng_page"
    const val practiceChinesePage = "practice_chinese_page"
    const val practiceMathPage = "practice_math_page"
    const val practicePreviewPage = "practice_preview_page"
    const val practicePhotoPage = "practice_photo_page"
    const val practiceReportPage = "practice_report_page"
    const val practicePrintPage = "practice_print_page"

    /**
     * Weak point, unit and error-book routes; the err_book values share the practice_err_book_
     * prefix, while practiceErrPracticePage uses practice_err_practice_page.
     */
    const val practiceWeakPointPage = "practice_weak_point_page"
    const val practiceUnitPage = "practice_unit_page"
    const val practiceErrBookPage = "practice_err_book_page"
    const val practiceErrPracticePage = "practice_err_practice_page"
    const val practiceErrBookHighRateAndWeakPage = "practice_err_book_high_rate_and_weak_page"
    const val practiceErrBookDetailPage = "practice_err_book_detail_page"
    const val practiceErrBookWeakPage = "practice_err_book_weak_page"

    // 打卡
    const val practiceContinueSignPage = "practice_continue_sign_page"

    /**
     * Record routes at three levels: record, record list and record detail.
     */
    const val practiceRecordPage = "practice_record_page"
    const val practiceRecordListPage = "practice_record_list_page"
    const val practiceRecordDetailPage = "practice_record_detail_page"

    // 今日错题
    const val practiceTodayErrBookPage = "practice_today_err_book_page"

    const val practiceTestPage = "practice_test_page"


}
