package com.drarevik.pratices.ui.practice.chinese.views

/** Load state of the stroke / radical web page of question types 141 and 142. */
enum class StrokeRadicalLoadState {
    LOADING,
    READY,
    FAILED
}
