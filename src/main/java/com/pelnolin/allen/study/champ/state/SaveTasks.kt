/*
 * Non-suspending extension that hands a whole list of study tasks to localRepo.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.StudyTask

fun AppViewModel.saveTasks(newTasks: List<StudyTask>) {
    localRepo.saveTasks(newTasks)
}
