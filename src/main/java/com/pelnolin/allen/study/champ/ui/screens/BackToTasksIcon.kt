/*
 * Draws an icon button whose only click action sets the view model's selectedTab to MainTab.TASKS;
 * the caller supplies the icon content.
 */
package com.pelnolin.allen.study.champ.ui.screens

import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel

@androidx.compose.runtime.Composable
internal fun BackToTasksIcon(
    viewModel: AppViewModel,
    icon: @androidx.compose.runtime.Composable () -> Unit
) {
    androidx.compose.material3.IconButton(
        onClick = {
            viewModel.selectedTab = MainTab.TASKS
        },
        content = icon
    )
}
