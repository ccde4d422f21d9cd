/*
 * Wraps content in a Material 3 theme built from the palette, so composables read sky primary,
 * jade secondary, violet tertiary and paper background from MaterialTheme.colorScheme.
 */
package com.pelnolin.allen.study.champ.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color slots not set here keep lightColorScheme's defaults.
 */
private val StudyChampColors: ColorScheme = lightColorScheme(
    primary = ScSky,
    onPrimary = Color.White,
    secondary = ScJade,
    tertiary = ScViolet,
    background = ScPaperSoft,
    surface = Color.White,
    onBackground = ScInk,
    onSurface = ScInk
)

@Composable
fun StudyChampTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = StudyChampColors,
        typography = Typography,
        content = content
    )
}
