/*
 * Writes a snapshot list of the current wishes to the local repository.
 */
package com.pelnolin.allen.study.champ.state

internal fun AppViewModel.addWishSave() {
    localRepo.saveWishes(wishes.toList())
}
