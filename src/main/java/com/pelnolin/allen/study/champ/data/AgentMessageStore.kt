/*
 * Keeps the agent chat history as one JSON array string in private SharedPreferences. save turns
 * each AgentMessage into JSON, with its suggested StudyTasks nested inside it. load parses the
 * string back through toAgentMessage and toStudyTask, which fill in defaults for missing or
 * unknown fields. A failure anywhere in parsing discards the whole list, not just the bad entry.
 */
package com.pelnolin.allen.study.champ.data

import android.content.Context
import com.pelnolin.allen.study.champ.model.AgentDecisionState
import com.pelnolin.allen.study.champ.model.AgentMessage
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AgentMessageStore {
    private const val PREFS_NAME = "agent_message_store"
    private const val KEY_MESSAGES = "messages"

    fun load(context: Context): List<AgentMessage> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_MESSAGES, null)
            ?: return emptyList()
        // One bad entry, such as an unparseable deadline string, makes the whole load return an
        // empty list.
        return runCatching {
            val array = JSONArray(raw)
            buildList { repeat(array.length()) { add(array.getJSONObject(it).toAgentMessage()) } }
        }.getOrDefault(emptyList())
    }

    /**
     * Each save overwrites the whole stored list. apply commits the change to memory at once and
     * writes it to disk later.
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

internal fun AgentMessage.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("fromUser", fromUser)
    put("text", text)
    // Stored by enum name, so a renamed constant reads back as PENDING.
    put("decision", decision.name)
    put("selectedTaskIds", JSONArray(selectedTaskIds.toList()))
    put("suggestedTasks", JSONArray().apply { suggestedTasks.forEach { put(it.toJson()) } })
}

/**
 * An absent or blank id gets a fresh random UUID, so such a message has a different id after each
 * load. Missing arrays become empty collections.
 */
internal fun JSONObject.toAgentMessage(): AgentMessage = AgentMessage(
    id = optString("id").ifBlank { UUID.randomUUID().toString() },
    fromUser = optBoolean("fromUser"),
    text = optString("text"),
    suggestedTasks = optJSONArray("suggestedTasks")
        ?.let { array -> buildList { repeat(array.length()) { add(array.getJSONObject(it).toStudyTask()) } } }
        ?: emptyList(),
    selectedTaskIds = optJSONArray("selectedTaskIds")
        ?.let { array -> buildSet { repeat(array.length()) { add(array.optString(it)) } } }
        ?: emptySet(),
    decision = runCatching { AgentDecisionState.valueOf(optString("decision")) }
        .getOrDefault(AgentDecisionState.PENDING)
)

/**
 * Android's JSONObject.put removes the key when the value is null, so null fields are simply
 * absent in the JSON. A null dow is written as an empty array.
 */
private fun StudyTask.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("type", type.name)
    put("title", title)
    put("subject", subject)
    put("est", est)
    put("completedToday", completedToday)
    put("deadline", deadline?.toString())
    put("startTime", startTime?.toString())
    put("endTime", endTime?.toString())
    // When streak is null the key is absent, which is why the reader checks has before reading it.
    put("streak", streak)
    put("freq", freq?.name)
    put("dow", JSONArray().apply { dow?.forEach { put(it.name) } })
    put("institution", institution)
    put("periodStart", periodStart?.toString())
    put("periodEnd", periodEnd?.toString())
}

private fun JSONObject.toStudyTask(): StudyTask = StudyTask(
    id = optString("id"),
    type = runCatching { TaskType.valueOf(optString("type")) }.getOrDefault(TaskType.TODO),
    title = optString("title"),
    subject = optString("subject"),
    est = optInt("est", 30),
    completedToday = optBoolean("completedToday", false),
    deadline = optString("deadline").blankToNull()?.let(LocalDate::parse),
    startTime = optString("startTime").blankToNull()?.let(LocalTime::parse),
    endTime = optString("endTime").blankToNull()?.let(LocalTime::parse),
    streak = if (has("streak") && !isNull("streak")) optInt("streak") else null,
    freq = optString("freq").blankToNull()?.let { runCatching { TaskFreq.valueOf(it) }.getOrNull() },
    dow = optJSONArray("dow")
        ?.let { array ->
            (0 until array.length())
                .mapNotNull { runCatching { DayOfWeek.valueOf(array.getString(it)) }.getOrNull() }
                .toSet()
                .takeIf { it.isNotEmpty() }
        },
    institution = optString("institution").takeIf { it.isNotBlank() && it != "null" },
    periodStart = optString("periodStart").blankToNull()?.let(LocalDate::parse),
    periodEnd = optString("periodEnd").blankToNull()?.let(LocalDate::parse),
)

/**
 * Also treats the literal text null as absent, so a value stored as that string reads back as
 * null.
 */
private fun String.blankToNull(): String? = takeIf { it.isNotBlank() && it != "null" }
