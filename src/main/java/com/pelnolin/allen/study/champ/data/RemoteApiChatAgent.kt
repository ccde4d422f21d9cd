/*
 * Sends the chat history to the agent endpoint and reads the reply as a server-sent event stream.
 * Content fragments are concatenated in arrival order, while each event carrying added_tasks
 * replaces the previous list. Non-2xx statuses read the error body and throw, with 401 mapped to
 * UnauthorizedException.
 */
package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.model.AgentSuggestion
import com.pelnolin.allen.study.champ.model.StudyTask
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun chatAgent(
    messages: List<Pair<String, String>>,
    token: String
): AgentSuggestion {
    val payload = JSONObject()
    val messagesArray = JSONArray()
    // Each pair becomes a role/content object in list order, and an empty list sends an empty
    // array.
    messages.forEach { (role, content) ->
        messagesArray.put(JSONObject().put("role", role).put("content", content))
    }
    payload.put("messages", messagesArray)

    val connection = RemoteApi.openConnection("/agent/chat", "POST", token)
    connection.outputStream.writer(Charsets.UTF_8).use { it.write(payload.toString()) }

    val status = connection.responseCode
    if (status in 200..299) {
        var content = ""
        var addedTasks = listOf<StudyTask>()
        // 逐行读取 SSE 流，拼接 content 并取最后一次的 added_tasks
        connection.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.forEach { line ->
                if (!line.startsWith("data: ")) return@forEach
                val dataStr = line.removePrefix("data: ").trim()
                // Blank payloads and the DONE marker are skipped, but any other non-JSON payload
                // makes the JSONObject constructor throw.
                if (dataStr == "[DONE]" || dataStr.isBlank()) return@forEach
                val dataJson = JSONObject(dataStr)
                if (dataJson.has("content") && !dataJson.isNull("content")) {
                    content += dataJson.getString("content")
                }
                if (dataJson.has("added_tasks") && !dataJson.isNull("added_tasks")) {
                    addedTasks = RemoteApi.parseTasks(dataJson.getJSONArray("added_tasks"))
                }
            }
        }
        return AgentSuggestion(
            content.ifBlank { "我整理好了待处理内容，请确认。" },
            addedTasks
        )
    }

    // The error stream can be null, so a missing body becomes empty text and the fallback messages
    // apply.
    val errorBody = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    if (status == 401) {
        val message = RemoteApi.extractErrorMessage(errorBody)
        throw UnauthorizedException(message.ifBlank { "登录态已失效" })
    }
    val message = RemoteApi.extractErrorMessage(errorBody)
    throw IllegalStateException(message.ifBlank { "智能体请求失败" })
}
