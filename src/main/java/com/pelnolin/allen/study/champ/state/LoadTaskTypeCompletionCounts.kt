/*
 * Counts completions per task type between two dates by querying local storage on the IO
 * dispatcher.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.model.TaskType

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.loadTaskTypeCompletionCounts(
    startDate: LocalDate,
    endDate: LocalDate
): Map<TaskType, Int> = withContext(Dispatchers.IO) {
    localRepo.loadTaskTypeCompletionCounts(startDate, endDate)
}
