package com.pelnolin.allen.study.champ.data

import android.content.Context
import com.pelnolin.allen.study.champ.model.AgentMessage
import org.json.JSONArray

object AgentMessageStore {
    private const val PREFS_NAME = "agent_message_store"
    private const val KEY_MESSAGES = "messages"

    /**
     * Returns an empty list when nothing is stored or the JSON does not parse. One malformed entry
     * discards every message, not only that one.
     */
    fun load(context: Context): List<AgentMessage> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_MESSAGES, null)
            ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList { repeat(array.length()) { add(array.getJSONObject(it).toAgentMessage()) } }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the whole stored list with one JSON string; apply() writes in the background.
     */
    fun save(context: Context, messages: List<AgentMessage>) {
        val array = JSONArray()
        messages.forEach { array.put(it.toJson()) }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MESSAGES, array.toString())
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_MESSAGES)
            .apply()
    }
}
