/*
 * Sends a DELETE for the task id and returns the raw JSON reply.
 */
package com.pelnolin.allen.study.champ.data

import org.json.JSONObject

internal suspend fun deleteTask(taskId: String, token: String): JSONObject {
    return RemoteApi.request("/tasks/$taskId", "DELETE", token)
}
