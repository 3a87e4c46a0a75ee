/*
 * Enumerates the states an answer can be in, including unanswered and doubt.
 */
package com.tortetra.common.projectbase.model

enum class AnswerState {
    RIGHT,
    WRONG,
    UNANSWERED,
    DOUBT
}
