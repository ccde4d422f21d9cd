/*
 * Saves one edited task locally, without marking the user state as pending sync.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.StudyTask

internal suspend fun AppViewModel.updateTaskState(task: StudyTask) {
    localRepo.saveTask(task)
}
