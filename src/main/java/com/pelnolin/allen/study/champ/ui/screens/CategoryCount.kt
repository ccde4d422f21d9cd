/*
 * Holds a labelled count and the colour to draw it with.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.ui.graphics.Color

internal data class CategoryCount(
    val label: String,
    val count: Int,
    val color: Color
)
