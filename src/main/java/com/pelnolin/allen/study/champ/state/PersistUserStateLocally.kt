/*
 * Saves the view model's user profile and progress fields locally.
 */
package com.pelnolin.allen.study.champ.state

suspend fun AppViewModel.persistUserStateLocally(token: String?, syncStatus: String?) {
    // Only token and syncStatus come from arguments; other fields are read at call time.
    localRepo.saveUserState(
        token = token,
        userName = userName,
        userRole = userRole,
        avatarIdx = avatarIdx,
        points = points,
        streak = streak,
        lastCheckIn = lastCheckInDate,
        avatarUrl = avatarUrl,
        totalPoints = totalPoints,
        syncStatus = syncStatus
    )
}
