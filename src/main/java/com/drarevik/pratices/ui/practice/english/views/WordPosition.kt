/*
 * Pairs a related word with the centre and radius it occupies.
 */
package com.drarevik.pratices.ui.practice.english.views

import androidx.compose.ui.geometry.Offset

internal data class WordPosition(
    val word: RelatedWord,
    val center: Offset,
    val radius: Float
)
