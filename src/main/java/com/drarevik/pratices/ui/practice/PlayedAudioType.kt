package com.drarevik.pratices.ui.practice

/** What the practice player is playing: a question's speech, the count-down sound or anything else. */
enum class PlayedAudioType {
    UNKNOWN,
    QUESTION_SPEECH,
    START_COUNT_DOWN
}
