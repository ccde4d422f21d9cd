/*
 * Loads one date's completion set off the main thread, then caches it in completions under
 * dateStr.
 */
package com.pelnolin.allen.study.champ.state

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.loadCompletionsForDate(dateStr: String, date: LocalDate) {
    val set = withContext(Dispatchers.IO) { localRepo.loadCompletionsForDate(date) }
    completions[dateStr] = set
}
