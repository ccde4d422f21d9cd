/*
 * Returns the cached quote for today's date, or null if the repository has none.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.DailyQuote
import java.time.LocalDate

fun AppViewModel.loadCachedQuote(): DailyQuote? {
    return localRepo.loadDailyQuote(LocalDate.now())
}
