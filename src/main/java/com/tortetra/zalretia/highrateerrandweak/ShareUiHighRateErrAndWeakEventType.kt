/*
 * Lists the five event kinds that the type field of ShareUiHighRateErrAndWeakEvent can take.
 */
package com.tortetra.zalretia.highrateerrandweak

enum class ShareUiHighRateErrAndWeakEventType {
    Back,
    BottomAction,
    PracticeDetail,
    ShowToast,
    WeakDiagnosis,
}
