/*
 * Renders the animated quote row as a lazy-list item; a click sets the view model's selected tab
 * to the idiom detail tab.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel

class AnimatedQuoteItem(
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AnimatedQuoteRow(
            viewModel = viewModel,
            onClick = { viewModel.selectedTab = MainTab.IDIOM_DETAIL },
        )
    }
}
