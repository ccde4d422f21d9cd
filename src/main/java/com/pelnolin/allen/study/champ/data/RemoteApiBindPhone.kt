/*
 * Posts the phone and code as JSON with the token, then parses the response into a RemoteUser.
 */
package com.pelnolin.allen.study.champ.data

import org.json.JSONObject

internal suspend fun bindPhone(phone: String, code: String, token: String): RemoteUser {
    val payload = JSONObject().put("phone", phone).put("code", code)
    return RemoteApi.parseUser(RemoteApi.postJson("/user/bind-phone", payload, token))
}
