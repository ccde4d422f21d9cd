/*
 * Posts an empty JSON body to the check-in endpoint and parses the returned user.
 */
package com.pelnolin.allen.study.champ.data

import org.json.JSONObject

internal suspend fun checkIn(token: String): RemoteUser {
    return RemoteApi.parseUser(RemoteApi.postJson("/check-in", JSONObject(), token))
}
