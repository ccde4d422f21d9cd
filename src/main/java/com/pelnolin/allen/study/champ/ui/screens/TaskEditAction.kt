/*
 * A no-argument action that sets the task as the view model's editing task, then switches the
 * selected tab to the edit screen.
 */
package com.pelnolin.allen.study.champ.ui.screens

import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel

class TaskEditAction(
    private val viewModel: AppViewModel,
    private val task: StudyTask,
) : () -> Unit {
    override fun invoke() {
        viewModel.editingTask = task
        viewModel.selectedTab = MainTab.EDIT_TASK
    }
}
