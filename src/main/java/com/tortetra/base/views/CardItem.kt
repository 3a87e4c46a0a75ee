package com.tortetra.base.views

import androidx.compose.ui.graphics.Color
import java.util.UUID

/**
 * Card text and colour, with a random UUID id unless given.
 */
data class CardItem(val id: String = UUID.randomUUID().toString(), val content: String, val color : Color)
