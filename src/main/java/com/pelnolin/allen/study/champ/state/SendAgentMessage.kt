/*
 * Sends the chat history to the remote agent and appends its reply as a suggestion. On a failure
 * that handleUnauthorized does not claim, it switches to local mode.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.RemoteApi

internal suspend fun AppViewModel.sendAgentMessage(token: String, text: String) {
    runCatching {
        // The request is built only from agentMessages. The text parameter is used only by the
        // local fallback.
        val historyMessages = agentMessages.map { msg ->
            if (msg.fromUser) "user" to msg.text else "assistant" to msg.text
        }
        RemoteApi.chatAgent(token, historyMessages)
    }
        .onSuccess { reply ->
            appendSuggestionMessage(reply)
        }
        .onFailure { failure ->
            if (handleUnauthorized(failure)) return@onFailure
            isRemoteAvailable = false
            handleLocalAgentMessage(text)
            showToast("服务端连接断开，已切换到本地模式")
        }
}
