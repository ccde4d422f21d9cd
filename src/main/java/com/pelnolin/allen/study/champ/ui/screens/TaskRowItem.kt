/*
 * Renders one task row of a lazy list by index. It looks up the task, reads the running-timer
 * state from the view model, and passes the row function objects. Those objects call back into the
 * view model or into the shared detail-id state.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel

class TaskRowItem(
    private val items: List<StudyTask>,
    private val viewModel: AppViewModel,
    private val tick: MutableLongState,
    private val detailTaskId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, so the captured list has to be the one the lazy layout
        // was sized from.
        val task = items[index]
        val runningTaskId = viewModel.runningTaskId
        // Reading the tick makes the elapsed label recompose every tick
        val runningElapsedLabel = viewModel.runningElapsedLabel(tick.longValue)
        val subjectColor = remember(viewModel) { SubjectColorFunction(viewModel) }
        val institutionColor = remember(viewModel) { InstitutionColorFunction(viewModel) }
        // Keyed on both the view model and the task, so a slot reused for a different task gets
        // callbacks bound to that task.
        val onToggleTimer = remember(viewModel, task) { ToggleTimerAction(viewModel, task) }
        val onToggleTask = remember(viewModel, task) { ToggleTaskAction(viewModel, task) }
        val onShowTaskDetail = remember(task) { ShowTaskDetailAction(task, detailTaskId) }
        val onEditTask = remember(viewModel, task) { EditTaskAction(viewModel, task) }
        TimelineTaskRow(
            task = task,
            runningTaskId = runningTaskId,
            runningElapsedLabel = runningElapsedLabel,
            getSubjectColor = subjectColor,
            getInstitutionColor = institutionColor,
            onToggleTimer = onToggleTimer,
            onToggleTask = onToggleTask,
            onShowTaskDetail = onShowTaskDetail,
            onEditTask = onEditTask
        )
    }
}
