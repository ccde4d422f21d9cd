/*
 * On invoke, writes this task's id into the shared detail-id state, replacing any id stored there
 * before.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.runtime.MutableState
import com.pelnolin.allen.study.champ.model.StudyTask

internal class ShowTaskDetailAction(
    private val task: StudyTask,
    private val detailTaskId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        detailTaskId.value = task.id
    }
}
