/*
 * Lists study tasks from /tasks and parses the JSON array with RemoteApi.parseTasks.
 */
package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchTasks(type: TaskType?, token: String): List<StudyTask> = withContext(Dispatchers.IO) {
    // The filter is the enum name lowercased, so a constant X sends task_type=x; a null type sends
    // no filter.
    val path = if (type != null) "/tasks?task_type=${type.name.lowercase()}" else "/tasks"
    val arr = RemoteApi.requestArray(path, "GET", token)
    RemoteApi.parseTasks(arr)
}
