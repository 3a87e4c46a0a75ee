/*
 * Seven event kinds, used as the type field of ShareUiErrNotebookEvent.
 */
package com.tortetra.zalretia.errnotebook

enum class ShareUiErrNotebookEventType {
    Back,
    BottomAction,
    PracticeDetail,
    ViewStroke,
    ViewPoetry,
    ViewRadical,
    PracticeAgain
}
