/*
 * Lists the kinds of event that a ShareUiErrPracticeEvent carries in its type field.
 */
package com.tortetra.zalretia.errpractice

enum class ShareUiErrPracticeEventType {
    Back,
    StartPractice,
    ViewStroke,
    ViewPoetry
}
