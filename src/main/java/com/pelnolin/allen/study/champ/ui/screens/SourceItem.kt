/*
 * Holds one source text and, when invoked from a lazy list item, renders it through DetailCard.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 出处 */
class SourceItem(
    private val source: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Same call as in ExampleItem, differing only in the 出处 title and the background color.
        DetailCard("出处", source, Color(0xFFEDF4FB))
    }
}
