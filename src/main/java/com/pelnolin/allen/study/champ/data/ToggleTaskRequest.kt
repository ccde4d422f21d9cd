package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.model.StudyTask
import org.json.JSONObject

/**
 * POST /tasks/{id}/toggle with an empty body and parse the returned task.
 */
internal fun toggleTaskRequest(taskId: String, token: String?): StudyTask {
    // The body is always empty, so the task's new state comes only from the parsed response.
    val response = RemoteApi.postJson("/tasks/$taskId/toggle", JSONObject(), token)
    return RemoteApi.parseTask(response)
}
