/*
 * Draws the timer and completion controls for one task; the timer runs through the view model, and
 * completion uses a toggle passed in by the caller.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel

class TaskActionsItem(
    private val task: StudyTask,
    private val viewModel: AppViewModel,
    private val tick: MutableLongState,
) {
    @Composable
    operator fun invoke(interceptedToggle: () -> Unit) {
        TaskActions(
            task = task,
            runningTaskId = viewModel.runningTaskId,
            elapsedLabel = viewModel.runningElapsedLabel(tick.longValue),
            onStartTimer = { viewModel.toggleTimer(task.id) },
            onToggleComplete = interceptedToggle,
        )
    }
}
