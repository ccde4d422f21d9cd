/*
 * Renders the month calendar card as a lazy-list item and hands it the shared view model.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelnolin.allen.study.champ.state.AppViewModel

class MonthCalendarItem(
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MonthCalendarCard(viewModel = viewModel)
    }
}
