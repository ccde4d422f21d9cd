/*
 * Deletes the institution with the given id from the local repository.
 */
package com.pelnolin.allen.study.champ.state

private fun AppViewModel.deleteInstitutionLocal(id: String) {
    localRepo.deleteInstitution(id)
}
