/*
 * Posts a caller-built JSON body with the token to /sync/local-state and returns the server's JSON
 * reply.
 */
package com.pelnolin.allen.study.champ.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun syncLocalState(body: JSONObject, token: String): JSONObject = withContext(Dispatchers.IO) {
    RemoteApi.postJson("/sync/local-state", body, token)
}
