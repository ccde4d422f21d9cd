/*
 * Draws an icon button that deletes the given task by its id and then switches selectedTab to
 * MainTab.TASKS; the caller supplies the icon.
 */
package com.pelnolin.allen.study.champ.ui.screens

import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel

@androidx.compose.runtime.Composable
internal fun DeleteTaskAction(
    viewModel: AppViewModel,
    originalTask: StudyTask,
    icon: @androidx.compose.runtime.Composable () -> Unit
) {
    androidx.compose.material3.IconButton(
        onClick = {
            viewModel.deleteTask(originalTask.id)
            viewModel.selectedTab = MainTab.TASKS
        },
        content = icon
    )
}
