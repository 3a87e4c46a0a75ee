/*
 * Holds one result piece: its text and piece type, plus an optional deleteWord, aheadStr and
 * afterStr, each defaulting to empty.
 */
package com.drarevik.pratices.ui.practice.english

import com.tortetra.base.model.BaseBean

data class Eng313ResultPiece(
    val text: String,
    val type: Eng313ResultPieceType,
    val deleteWord: String? = "",
    val aheadStr: String? = "",
    val afterStr: String? = "",
) : BaseBean()
