/*
 * A no-argument action that asks the view model to toggle the task with this task's id.
 */
package com.pelnolin.allen.study.champ.ui.screens

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel

class TaskToggleAction(
    private val viewModel: AppViewModel,
    private val task: StudyTask,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleTask(task.id)
    }
}
