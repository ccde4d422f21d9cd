/*
 * Suspending view-model extension that fetches the daily quote for a token and returns it
 * unchanged.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.fetchDailyQuote
import com.pelnolin.allen.study.champ.model.DailyQuote

suspend fun AppViewModel.requestDailyQuote(token: String): DailyQuote {
    return fetchDailyQuote(token)
}
