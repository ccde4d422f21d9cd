/*
 * A no-argument action that stores this task's id in a shared MutableState, which its observers
 * react to.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.runtime.MutableState
import com.pelnolin.allen.study.champ.model.StudyTask

class TaskDetailsOpenAction(
    private val task: StudyTask,
    private val detailTaskId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        detailTaskId.value = task.id
    }
}
