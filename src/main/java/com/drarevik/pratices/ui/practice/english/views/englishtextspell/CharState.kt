package com.drarevik.pratices.ui.practice.english.views.englishtextspell

import java.util.UUID

/**
 * The random default id keeps equal characters distinguishable as separate entries.
 */
private data class CharState(
    val id: String = UUID.randomUUID().toString(),
    val char: Char,
    val isVisible: Boolean = true
)
