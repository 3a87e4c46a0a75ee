package com.drarevik.pratices.views

/** Script traced on the writing canvas: Chinese characters or English letters. */
enum class PracticeMode {
    CHINESE,
    ENGLISH
}
