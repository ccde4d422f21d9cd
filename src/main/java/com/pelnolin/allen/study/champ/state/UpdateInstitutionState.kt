/*
 * Saves one edited institution locally by passing it as a one-item list.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.Institution

internal suspend fun AppViewModel.updateInstitutionState(updated: Institution) {
    localRepo.saveInstitutions(listOf(updated))
}
