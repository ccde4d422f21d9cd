/*
 * Stores the given quote as the view model's daily quote.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.DailyQuote

internal fun AppViewModel.applyDailyQuote(todayQuote: DailyQuote) {
    dailyQuote = todayQuote
}
