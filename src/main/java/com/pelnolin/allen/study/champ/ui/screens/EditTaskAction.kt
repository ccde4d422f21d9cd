/*
 * Opens a task for editing: when invoked it stores the task as the view model's editing target,
 * then switches to the edit-task tab.
 */
package com.pelnolin.allen.study.champ.ui.screens

import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel

internal class EditTaskAction(
    private val viewModel: AppViewModel,
    private val task: StudyTask,
) : () -> Unit {
    override fun invoke() {
        viewModel.editingTask = task
        viewModel.selectedTab = MainTab.EDIT_TASK
    }
}
