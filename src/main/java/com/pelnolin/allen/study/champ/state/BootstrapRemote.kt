/*
 * At startup, marks the remote as available when today's quote is cached; otherwise it fetches a
 * quote and caches it. Then, if a token exists, it refreshes the remote state and may schedule
 * local sync.
 */
package com.pelnolin.allen.study.champ.state

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.bootstrapRemoteWork() {
    val cachedQuote = withContext(Dispatchers.IO) {
            loadCachedQuote()
    }
    if (cachedQuote != null) {
            isRemoteAvailable = true
    } else {
            // A failed fetch is swallowed, leaving isRemoteAvailable as it was.
            runCatching { dailyQuoteFetcher(null) }.onSuccess { quote ->
                dailyQuote = quote
                        withContext(Dispatchers.IO) {
                            saveBootstrapQuote(quote)
                        }
                        isRemoteAvailable = true
            }
    }

        val token = authToken ?: return
        val remoteAvailable = refreshRemoteState(token)
    // authToken is read again because it can change while the suspending refresh runs.
    if (remoteAvailable && authToken != null) {
            scheduleLocalSync()
    }
}
