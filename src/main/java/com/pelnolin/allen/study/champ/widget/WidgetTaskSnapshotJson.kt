/*
 * Converts a StudyTask to a JSON object and back, so the widget can keep a task snapshot as text
 * in preferences, and names that preferences file and its keys. Enums are written by name, dates
 * and times by their ISO text, and the weekday set as an array of names. Reading reverses each
 * step, and any optional field that is missing or holds JSON null comes back as null.
 */
package com.pelnolin.allen.study.champ.widget

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

internal const val PREFS_NAME = "widget_snapshot"

internal const val KEY_TASKS = "tasks"

internal const val KEY_COMPLETIONS = "completions"

/**
 * A null value passed to put removes the key, so absent optional fields leave no key at all.
 */
internal fun StudyTask.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("type", type.name)
    put("title", title)
    put("subject", subject)
    put("est", est)
    put("completedToday", completedToday)
    put("deadline", deadline?.toString())
    put("startTime", startTime?.toString())
    put("endTime", endTime?.toString())
    put("streak", streak)
    put("freq", freq?.name)
    // An empty weekday set is written as an empty array, and toStudyTask turns it back into null.
    put("dow", dow?.map { it.name }?.let(::JSONArray))
    put("institution", institution)
    put("periodStart", periodStart?.toString())
    put("periodEnd", periodEnd?.toString())
}

/**
 * Required fields (id, type, title, subject) throw if missing, and unknown enum names throw too;
 * the store catches both through runCatching.
 */
internal fun JSONObject.toStudyTask(): StudyTask = StudyTask(
    id = getString("id"),
    type = TaskType.valueOf(getString("type")),
    title = getString("title"),
    subject = getString("subject"),
    est = optInt("est", 0),
    completedToday = optBoolean("completedToday", false),
    deadline = optString("deadline").takeIf { it.isNotBlank() && it != "null" }?.let(LocalDate::parse),
    startTime = optString("startTime").takeIf { it.isNotBlank() && it != "null" }?.let(LocalTime::parse),
    endTime = optString("endTime").takeIf { it.isNotBlank() && it != "null" }?.let(LocalTime::parse),
    streak = if (isNull("streak")) null else optInt("streak"),
    freq = optString("freq").takeIf { it.isNotBlank() && it != "null" }?.let(TaskFreq::valueOf),
    dow = optJSONArray("dow")?.let { values ->
        buildSet(values.length()) { for (index in 0 until values.length()) add(DayOfWeek.valueOf(values.getString(index))) }
            .takeIf { it.isNotEmpty() }
    },
    institution = optString("institution").takeIf { it.isNotBlank() && it != "null" },
    periodStart = optString("periodStart").takeIf { it.isNotBlank() && it != "null" }?.let(LocalDate::parse),
    periodEnd = optString("periodEnd").takeIf { it.isNotBlank() && it != "null" }?.let(LocalDate::parse),
)
