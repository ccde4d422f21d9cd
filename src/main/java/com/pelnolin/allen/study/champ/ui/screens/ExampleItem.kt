/*
 * Holds one example sentence and, when invoked from a lazy list item, renders it through
 * DetailCard.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 例句 */
class ExampleItem(
    private val example: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Same call as in SourceItem, differing only in the 例句 title and the background color.
        DetailCard("例句", example, Color(0xFFF3F7FC))
    }
}
