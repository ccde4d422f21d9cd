/*
 * Renders the completed-tasks section header inside a lazy list item, driven by the shared
 * show-completed flag.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.CompletedTasksHeaderItem(
    completedTaskCount: Int,
    showCompletedTasks: MutableState<Boolean>,
) {
    val showCompleted = showCompletedTasks.value
    // Remembered once; it writes through the MutableState, so repeated taps keep flipping the
    // current value.
    val onToggle = remember { { showCompletedTasks.value = !showCompletedTasks.value } }
    TimelineSectionHeader(
        showCompleted = showCompleted,
        completedTaskCount = completedTaskCount,
        onToggle = onToggle
    )
}
