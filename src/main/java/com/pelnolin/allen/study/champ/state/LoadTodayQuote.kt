/*
 * Reads the locally stored daily quote for today's system-clock date; it may be null.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.DailyQuote

import java.time.LocalDate

internal suspend fun AppViewModel.loadTodayQuote(): DailyQuote? {
  return localRepo.loadDailyQuote(LocalDate.now())
}
