/*
 * Deletes one task by its id through the view model's local repository.
 */
package com.pelnolin.allen.study.champ.state

internal fun AppViewModel.runDeleteTask(taskId: String) {
    localRepo.deleteTask(taskId)
}
