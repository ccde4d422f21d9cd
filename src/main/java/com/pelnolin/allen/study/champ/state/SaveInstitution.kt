/*
 * Persists one institution by wrapping it in a single-item list for localRepo.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.Institution

fun AppViewModel.saveInstitution(newInst: Institution) {
    localRepo.saveInstitutions(listOf(newInst))
}
