/*
 * Non-suspending extension that passes one study task to localRepo for storage.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.StudyTask

fun AppViewModel.saveTask(task: StudyTask) {
    localRepo.saveTask(task)
}
