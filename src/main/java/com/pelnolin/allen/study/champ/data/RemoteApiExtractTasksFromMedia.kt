/*
 * Asks the newtask agent endpoint to turn optional text and image or audio URLs into suggested
 * tasks. It logs the request time and falls back through alternate response keys.
 */
package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.model.AgentSuggestion
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun extractTasksFromMedia(
    text: String?,
    imageUrls: List<String>,
    audioUrls: List<String>,
    token: String
): AgentSuggestion {
    // 用 newtask endpoint，传多模态内容解析成任务
    val payload = JSONObject()
    // Null or blank text is omitted, but both URL arrays are always sent, even when empty.
    if (!text.isNullOrBlank()) payload.put("text", text)
    payload.put("image_urls", JSONArray(imageUrls))
    payload.put("audio_urls", JSONArray(audioUrls))

    // 用 90s 超时
    val requestStart = System.currentTimeMillis()
    val response = RemoteApi.postJson("/agent/newtask", payload, token, 90_000)
    android.util.Log.i("ImageTask", "  [2a] /agent/newtask API ${System.currentTimeMillis() - requestStart}ms")

    // The message comes from message, then content, then a fixed text, and blank strings count as
    // absent.
    val agentMessage = response.optString("message").takeIf { it.isNotBlank() }
        ?: response.optString("content").takeIf { it.isNotBlank() }
        ?: "我已经整理好了待添加任务，请确认。"

    // 优先取 added_tasks，也兼容 addtasks
    val tasksArray = response.optJSONArray("added_tasks")
        ?: response.optJSONArray("addtasks")
        ?: JSONArray()

    return AgentSuggestion(
        agentMessage,
        RemoteApi.parseTasks(tasksArray)
    )
}
