/*
 * Bundles a session id, questions, optional preview data and a success flag with message into one
 * result.
 */
package com.tortetra.common.projectbase.model

/**
 * flashcardMode defaults to 1 and code to null when omitted.
 */
data class QuestionFeedback(
    val sessionId : String?,
    val questions : MutableList<QuestionBean>?,
    val questionPreview : PreviewResData?,
    val isSuccess : Boolean,
    val msg : String?,
    val flashcardMode : Int? = 1,
    val code : String? = null,
)
