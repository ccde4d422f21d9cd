/*
 * Hands text, image and audio URLs to RemoteApi for task extraction, returning its suggestion.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.RemoteApi
import com.pelnolin.allen.study.champ.model.AgentSuggestion

suspend fun extractMediaTasks(
    token: String,
    extraText: String?,
    imageUrls: List<String>,
    audioUrls: List<String>,
): AgentSuggestion {
    // Arguments pass through unchanged, including null text.
    return RemoteApi.extractTasksFromMedia(token, extraText, imageUrls, audioUrls)
}
