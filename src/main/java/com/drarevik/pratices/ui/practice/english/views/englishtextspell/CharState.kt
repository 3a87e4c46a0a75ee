/*
 * Holds one character with a random unique identifier and a visibility flag.
 */
package com.drarevik.pratices.ui.practice.english.views.englishtextspell

import java.util.UUID

internal data class CharState(
    val identifier: String = UUID.randomUUID().toString(),
    val character: Char,
    val visible: Boolean = true
)
