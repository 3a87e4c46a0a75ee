package com.drarevik.pratices.ui.practice

/** Short sounds of the practice pages, played by [PracticeBaseViewModel.playSound]. */
enum class SoundType {
    NEXT,
    CLICK,
    DELETE
}
