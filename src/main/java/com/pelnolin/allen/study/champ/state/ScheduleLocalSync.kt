package com.pelnolin.allen.study.champ.state

/**
 * Any sync failure is swallowed, so callers never see a sync error.
 */
internal suspend fun AppViewModel.scheduleLocalSync(token: String) {
    try {
        syncCoordinator.sync(token)
    } catch (t: Throwable) {
        // Sync failures are ignored.
    }
}
