/*
 * Saves one edited subject locally by passing it as a one-item list.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.Subject

internal suspend fun AppViewModel.updateSubjectState(updated: Subject) {
    localRepo.saveSubjects(listOf(updated))
}
