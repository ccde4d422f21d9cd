/*
 * Persists one subject by wrapping it in a single-item list for localRepo.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.Subject

fun AppViewModel.saveSubject(newSub: Subject) {
    localRepo.saveSubjects(listOf(newSub))
}
