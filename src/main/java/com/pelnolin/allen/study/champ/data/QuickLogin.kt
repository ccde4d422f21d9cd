/*
 * Logs in with account and password, then uses the returned access token to fetch /user/me and
 * pairs both in SessionInfo.
 */
package com.pelnolin.allen.study.champ.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun quickLogin(account: String, password: String): SessionInfo = withContext(Dispatchers.IO) {
    val login = RemoteApi.postJson(
        "/auth/login",
        JSONObject()
            .put("account", account)
            .put("password", password),
    )
    // A missing access_token throws before the profile call is made.
    val accessToken = login.getString("access_token")
    val meJson = RemoteApi.request("/user/me", "GET", accessToken)
    SessionInfo(
        token = accessToken,
        user = RemoteApi.parseUser(meJson),
    )
}
