/*
 * Deletes a wish by id, then saves a copy of the current wish list.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.Wish

internal fun AppViewModel.runDeleteWish(wish: Wish) {
    localRepo.deleteWish(wish.id)
    localRepo.saveWishes(wishes.toList())
}
