package com.tortetra.base.views.webview

/**
 * Page-specific handlers for the JS bridge calls that [JsCallAndroid] passes on to the page that
 * hosts the web view. Each page overrides the calls its web page makes; the rest do nothing.
 */
interface ICustomJsActions {
    fun chineseWriteEnhanceGetCharsData(data: String) {}
    fun closeWebview() {}
    fun getPlanData(data: String) {}
    fun getWordsData(data: String) {}
    fun learningOverviewGetWordsData(data: String) {}
    fun reportPracticeComplete(data: String) {}
    fun reportQuestionResult(data: String) {}
    fun setReportPageHeight(data: String) {}
    fun showHideLoading(data: String) {}
    fun strokeRadicalPracticeGetData(data: String) {}
    fun viewSubjectReport(data: String) {}
}
