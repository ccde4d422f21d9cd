/*
 * Renders the tasks screen header as a lazy-list item: a 12 dp spacer, then the header row, whose
 * weekly and profile clicks go to the view model.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel

class TasksScreenHeaderItem(
    private val viewModel: AppViewModel,
    private val tick: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(12.dp))
        HeaderRow(
            viewModel = viewModel,
            tick = tick.longValue,
            onWeeklyClick = { viewModel.selectedTab = MainTab.WEEKLY_TASKS },
            onProfileClick = { viewModel.openProfileEntry() },
        )
    }
}
