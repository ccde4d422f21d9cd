/*
 * Renders ProgressCards for the week's tasks from a lazy list item, passing null as the second
 * argument.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskType

class WeekTasksItem(
    private val weekTasks: List<StudyTask>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember keeps one no-op lambda across recompositions, so ProgressCards receives the
        // same callback instance each time.
        ProgressCards(
            allTasks = weekTasks,
            null,
            // Selecting a task type does nothing on the weekly screen.
            remember { { _: TaskType? -> } },
        )
    }
}
