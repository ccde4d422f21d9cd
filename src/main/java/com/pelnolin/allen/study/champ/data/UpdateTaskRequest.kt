/*
 * Serializes a StudyTask into a PATCH body for /tasks/{id} and parses the server's reply into a
 * new StudyTask, which callers should use in place of the task they sent.
 */
package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.model.StudyTask
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * PATCH /tasks/{id} with the task's fields; optional fields are only sent
 * when set, and `dow` only when it is non-empty.
 */
internal fun updateTaskRequest(task: StudyTask, token: String?): StudyTask {
    val body = JSONObject()
        .put("title", task.title)
        .put("type", task.type.name.lowercase())
        .put("est", task.est)
        .put("subject", task.subject)
    task.deadline?.let {
        // The date-only deadline is sent as a local date-time at midnight, with no zone or offset.
        body.put("due_date", it.atStartOfDay().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
    }
    task.startTime?.let { body.put("start_time", RemoteApi.toIsoLocalDateTime(task, it)) }
    task.endTime?.let { body.put("end_time", RemoteApi.toIsoLocalDateTime(task, it)) }
    // Enum names are lowercased, the same way type is sent above.
    task.freq?.let { body.put("frequency", it.name.lowercase()) }
    task.periodStart?.let { body.put("period_start", it.toString()) }
    task.periodEnd?.let { body.put("period_end", it.toString()) }
    // Days are encoded, sorted and comma-joined, so the order of the days in the task does not
    // change the string.
    task.dow?.takeIf { it.isNotEmpty() }?.let { days ->
        body.put("dow", days.map(RemoteApi::encodeDayOfWeek).sorted().joinToString(","))
    }
    val response = RemoteApi.requestWithBody("/tasks/${task.id}", "PATCH", body, token)
    return RemoteApi.parseTask(response)
}
