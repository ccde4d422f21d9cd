/*
 * Stores the given daily quote through the view model's local repository.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.DailyQuote

fun AppViewModel.persistDailyQuote(quote: DailyQuote) {
    localRepo.saveDailyQuote(quote)
}
