/*
 * Shows progress cards for the tasks on the view model's selected date, with the chosen task type
 * held in a caller-owned MutableState.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.state.AppViewModel

class ProgressCardsItem(
    private val viewModel: AppViewModel,
    private val selectedType: MutableState<TaskType?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProgressCards(
            allTasks = viewModel.tasksForDate(viewModel.selectedDate),
            selectedType = selectedType.value,
            onSelect = { type -> selectedType.value = type },
        )
    }
}
