/*
 * Keeps the widget's copy of the task list and the per-date completed task ids in one private
 * SharedPreferences file, each stored as a JSON string. save replaces both values together.
 * loadTasks and loadCompletedTaskIds read them back, and toggleCompleted changes one id for one
 * date. Completions are a JSON object whose keys are LocalDate.toString() text and whose values
 * are arrays of task ids. Stored text that cannot be parsed gives empty results rather than
 * exceptions.
 */
package com.pelnolin.allen.study.champ.widget

import android.content.Context
import com.pelnolin.allen.study.champ.model.StudyTask
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object WidgetTaskSnapshotStore {
    fun save(
        context: Context,
        tasks: List<StudyTask>,
        completions: Map<String, Set<String>>,
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val tasksJson = JSONArray().apply {
            // Completion state is kept per date under the completions key.
            tasks.forEach { task -> put(task.copy(completedToday = false).toJson()) }
        }.toString()
        // The whole completions value is rebuilt from the map, so any date not in it is dropped.
        val completionsJson = JSONObject().apply {
            completions.forEach { (date, taskIds) ->
                put(date, JSONArray(taskIds.toList()))
            }
        }.toString()
        // Both keys go through one editor, so they are replaced together; apply writes to disk
        // asynchronously.
        prefs.edit()
            .putString(KEY_TASKS, tasksJson)
            .putString(KEY_COMPLETIONS, completionsJson)
            .apply()
    }

    fun loadTasks(context: Context): List<StudyTask> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TASKS, null) ?: return emptyList()
        // A single bad element throws inside the block and discards the whole list.
        return runCatching {
            val array = JSONArray(raw)
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    add(array.getJSONObject(index).toStudyTask())
                }
            }
        }.getOrDefault(emptyList())
    }

    fun loadCompletedTaskIds(context: Context, date: LocalDate): Set<String> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_COMPLETIONS, null) ?: return emptySet()
        return runCatching {
            val json = JSONObject(raw)
            val dateKey = date.toString()
            // This return is inside an inline lambda, so it returns from the function when the
            // date has no entry.
            val ids = json.optJSONArray(dateKey) ?: return emptySet()
            buildSet(ids.length()) {
                for (index in 0 until ids.length()) {
                    add(ids.getString(index))
                }
            }
        }.getOrDefault(emptySet())
    }

    fun toggleCompleted(context: Context, taskId: String, date: LocalDate) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If the stored text is malformed, the edit starts from an empty object, and the write
        // below replaces every other date's entries.
        val json = runCatching {
            JSONObject(prefs.getString(KEY_COMPLETIONS, null) ?: "{}")
        }.getOrDefault(JSONObject())
        val key = date.toString()
        val ids = buildSet {
            val array = json.optJSONArray(key)
            if (array != null) {
                for (index in 0 until array.length()) add(array.getString(index))
            }
            // add returns false if the id is already present, so a repeated call removes it. For
            // example, with {a}, toggling a gives {} and toggling b gives {a, b}.
            if (!add(taskId)) {
                remove(taskId)
            }
        }
        // An empty set is kept as an empty array rather than removing the date key, and it reads
        // back as an empty set.
        json.put(key, JSONArray(ids.toList()))
        prefs.edit().putString(KEY_COMPLETIONS, json.toString()).apply()
    }
}
