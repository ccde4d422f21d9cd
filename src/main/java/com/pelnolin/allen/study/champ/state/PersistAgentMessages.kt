/*
 * Saves a snapshot of agent messages through AgentMessageStore, using the view model's context.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.AgentMessageStore
import com.pelnolin.allen.study.champ.model.AgentMessage

suspend fun AppViewModel.persistAgentMessages(snapshot: List<AgentMessage>) {
    AgentMessageStore.save(context, snapshot)
}
