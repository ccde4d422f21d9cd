/*
 * Saves a copy of the current wish list locally.
 */
package com.pelnolin.allen.study.champ.state

suspend fun AppViewModel.redeemWishSave() {
    localRepo.saveWishes(wishes.toList())
}
