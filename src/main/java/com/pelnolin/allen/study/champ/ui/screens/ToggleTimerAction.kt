/*
 * On invoke, asks the view model to toggle the timer for this task, passing only the task id.
 */
package com.pelnolin.allen.study.champ.ui.screens

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel

internal class ToggleTimerAction(
    private val viewModel: AppViewModel,
    private val task: StudyTask,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleTimer(task.id)
    }
}
