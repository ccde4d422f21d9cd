/*
 * Renders the other-tasks expandable header in a lazy list item; expansion follows the shared
 * show-completed flag, and the badge shows the completed count.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelnolin.allen.study.champ.model.StudyTask

@Composable
internal fun LazyItemScope.OtherTasksHeaderItem(
    completedTaskCount: Int,
    timedTasks: List<StudyTask>,
    showCompletedTasks: MutableState<Boolean>,
) {
    val showCompleted = showCompletedTasks.value
    // Remembered once; it writes through the MutableState, so each tap flips the current value.
    val onToggle = remember { { showCompletedTasks.value = !showCompletedTasks.value } }
    ExpandableSectionHeader(
        title = "其他任务",
        expanded = showCompleted,
        badgeCount = completedTaskCount,
        onToggleClick = onToggle,
        isEmpty = timedTasks.isEmpty()
    )
}
