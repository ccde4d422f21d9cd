/*
 * Stores a daily quote through the local repository; the remote bootstrap calls it on the IO
 * dispatcher.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.DailyQuote

fun AppViewModel.saveBootstrapQuote(quote: DailyQuote) {
    localRepo.saveDailyQuote(quote)
}
