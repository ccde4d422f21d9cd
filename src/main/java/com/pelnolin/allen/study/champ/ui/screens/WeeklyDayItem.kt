/*
 * Renders the lazy list row for one date, giving WeeklyDayCard that day's tasks, the running timer
 * state and callbacks bound to AppViewModel.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember

import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel

import java.time.LocalDate

class WeeklyDayItem(
    private val items: List<LocalDate>,
    private val viewModel: AppViewModel,
    private val tick: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws.
        val day = items[index]
        // Reading tick.longValue here subscribes this row to tick, so each change recomposes it
        // and refreshes the elapsed label; remembered callbacks are rebuilt only when their keys
        // change, and onToggleTask also keys on day because it captures it.
        WeeklyDayCard(
            date = day,
            tasks = viewModel.tasksForDate(day),
            runningTaskId = viewModel.runningTaskId,
            elapsedLabel = viewModel.runningElapsedLabel(tick.longValue),
            subjectColorFor = remember(viewModel) { viewModel::getSubjectColor },
            institutionColorFor = remember(viewModel) { viewModel::getInstitutionColor },
            onToggleTimer = remember(viewModel) { viewModel::toggleTimer },
            onToggleTask = remember(viewModel, day) { { taskId: String -> viewModel.toggleTask(taskId, day) } },
            onEditTask = remember(viewModel) {
                { task: StudyTask ->
                    viewModel.editingTask = task
                    viewModel.selectedTab = MainTab.EDIT_TASK
                }
            },
        )
    }
}
