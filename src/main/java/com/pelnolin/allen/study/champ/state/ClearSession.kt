/*
 * Clears stored user state, the agent message store and any cached avatar file in the cache
 * directory.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.AgentMessageStore
import java.io.File

internal fun AppViewModel.clearSessionData() {
    localRepo.clearUserState()
    AgentMessageStore.clear(context)
    val cacheFile = File(context.cacheDir, "avatar_cache.png")
    if (cacheFile.exists()) {
        cacheFile.delete()
    }
}
