/*
 * Rebuilds view-model state at startup. Tasks, agent messages and wishes are read from storage on
 * the IO dispatcher, and defaults are seeded when messages or wishes come back empty. Local
 * restore, metadata, completions for selectedDate and widget sync then run in order, with the
 * remote bootstrap only when it is enabled.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.AgentMessageStore
import com.pelnolin.allen.study.champ.data.SampleData
import com.pelnolin.allen.study.champ.model.AgentMessage
import com.pelnolin.allen.study.champ.model.Wish

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.restoreSession() {
    tasks.addAll(withContext(Dispatchers.IO) { localRepo.loadTasks() })
    val savedAgentMessages = withContext(Dispatchers.IO) {
        AgentMessageStore.load(context)
    }
    if (savedAgentMessages.isEmpty()) {
        agentMessages += SampleData.initialAgentMessages.map { AgentMessage(fromUser = false, text = it) }
        // Seeded messages are stored at once, so later launches load them rather than seeding
        // again.
        persistAgentMessages()
    } else {
        agentMessages += savedAgentMessages
    }

    val savedWishes = withContext(Dispatchers.IO) {
        localRepo.loadWishes()
    }
    if (savedWishes.isEmpty()) {
        val defaultWishes = listOf(
            Wish(name = "看一场电影", cost = 200),
            Wish(name = "吃一顿大餐", cost = 500),
            Wish(name = "买一个乐高", cost = 1000)
        )
        wishes += defaultWishes
        withContext(Dispatchers.IO) {
            localRepo.saveWishes(defaultWishes)
        }
    } else {
        wishes += savedWishes
    }

    restoreLocalState()

    loadMetadata()
    loadCompletionsForDate(selectedDate)
    syncWidgetTasks()
    if (enableRemoteBootstrap) {
        bootstrapRemote()
    }
    // Set only after every suspending step above has returned.
    sessionRestoreCompleted = true
    consumePendingSharedContentIfNeeded()
}
