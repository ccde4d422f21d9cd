/*
 * Returns the completions stored locally for one date from the repository.
 */
package com.pelnolin.allen.study.champ.state

import java.time.LocalDate

internal fun AppViewModel.runLoadCompletionsForDate(date: LocalDate): Set<String> {
    return localRepo.loadCompletionsForDate(date)
}
