package com.pelnolin.allen.study.champ.state

import java.time.LocalDate

internal suspend fun AppViewModel.toggleTaskState(taskId: String, date: LocalDate, newState: Boolean, token: String?) {
    localRepo.setTaskCompleted(taskId, date, newState)
    // Stores the task change first, then re-saves the current user fields with syncStatus set to
    // "pending".
    localRepo.saveUserState(token, userName, userRole, avatarIdx, points, streak, lastCheckInDate, avatarUrl, totalPoints, syncStatus = "pending")
}
