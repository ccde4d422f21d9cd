package com.pelnolin.allen.study.champ.state

import kotlinx.coroutines.CancellationException

/**
 * Any sync failure is swallowed, so callers never see a sync error. A cancellation still ends the
 * calling coroutine.
 */
internal suspend fun AppViewModel.scheduleLocalSync(token: String) {
    try {
        syncCoordinator.sync(token)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // Sync failures are ignored.
    }
}
