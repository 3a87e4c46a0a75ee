package com.drarevik.pratices.ui.practice

/** Play state of the current question's speech. */
enum class QuestionAudioPlayStatus {
    WAIT,
    PREPARED,
    ENDED,
    ERROR
}
