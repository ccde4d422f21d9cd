/*
 * Deletes the subject with the given id from the local repository.
 */
package com.pelnolin.allen.study.champ.state

private fun AppViewModel.deleteSubjectLocal(id: String) {
    localRepo.deleteSubject(id)
}
