package com.pelnolin.allen.study.champ.ui.theme

import androidx.compose.material3.Typography

/**
 * The Material 3 default type scale; screens set their own sizes and weights where they differ.
 */
val Typography = Typography()
