package com.pelnolin.allen.study.champ.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.pelnolin.allen.study.champ.model.MainTab

/**
 * Pairs a tab with its icon; visible only inside this file.
 */
private data class BottomItem(
    val tab: MainTab,
    val icon: ImageVector,
)
