package com.drarevik.pratices.utils

/** Result of matching one dictation answer against the recognised text. */
enum class MatchStatus {
    CORRECT,
    INCORRECT,
    NOT_FOUND
}
