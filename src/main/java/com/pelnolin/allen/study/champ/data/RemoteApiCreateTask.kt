/*
 * Converts a StudyTask into the create-task JSON body, adding each optional field only when it is
 * set. It then posts the body and parses the returned task.
 */
package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.model.StudyTask
import java.time.format.DateTimeFormatter
import org.json.JSONObject

internal suspend fun createTask(task: StudyTask, token: String): StudyTask {
    val payload = JSONObject()
        .put("title", task.title)
        .put("type", task.type.name.lowercase())
        .put("est", task.est)
        .put("subject", task.subject)

    task.deadline?.let {
        // The deadline date is sent as a local date-time at midnight of that day.
        payload.put("due_date", it.atStartOfDay().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
    }
    task.startTime?.let { payload.put("start_time", RemoteApi.toIsoLocalDateTime(task, it)) }
    task.endTime?.let { payload.put("end_time", RemoteApi.toIsoLocalDateTime(task, it)) }
    task.freq?.let { payload.put("frequency", it.name.lowercase()) }
    task.periodStart?.let { payload.put("period_start", it.toString()) }
    task.periodEnd?.let { payload.put("period_end", it.toString()) }
    // Empty day sets are skipped. The dow field holds all encoded days, sorted and comma-joined.
    // The day_of_week field takes the set's first element in iteration order, which need not be
    // the smallest.
    task.dow?.takeIf { it.isNotEmpty() }?.let { daysOfWeek ->
        val sorted = daysOfWeek.map { RemoteApi.encodeDayOfWeek(it) }.sorted()
        payload.put("dow", sorted.joinToString(","))
        payload.put("day_of_week", RemoteApi.encodeDayOfWeek(daysOfWeek.first()))
    }

    return RemoteApi.parseTask(RemoteApi.postJson("/tasks", payload, token))
}
