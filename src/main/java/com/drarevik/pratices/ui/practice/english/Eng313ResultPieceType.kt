package com.drarevik.pratices.ui.practice.english

/** Role of one piece of the type-313 (study cloze) result sentence. */
enum class Eng313ResultPieceType {
    CONTENT,
    TARGET,
    ANSWER,
    DELETE
}
