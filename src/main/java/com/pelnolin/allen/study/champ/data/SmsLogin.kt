/*
 * Signs in with phone and SMS code at /auth/sms-login, then fetches /user/me with the returned
 * access token to build SessionInfo.
 */
package com.pelnolin.allen.study.champ.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun smsLogin(phone: String, code: String): SessionInfo = withContext(Dispatchers.IO) {
    val login = RemoteApi.postJson(
        "/auth/sms-login",
        JSONObject()
            .put("phone", phone)
            .put("code", code),
    )
    // A missing access_token throws here, before any profile call.
    val accessToken = login.getString("access_token")
    val meJson = RemoteApi.request("/user/me", "GET", accessToken)
    SessionInfo(
        token = accessToken,
        user = RemoteApi.parseUser(meJson),
    )
}
