package com.pelnolin.allen.study.champ.data

import org.json.JSONObject

/**
 * Exchange a WeChat authorization code for an access token. [nickname] and
 * [avatarUrl] are sent only when not blank. Returns the SessionInfo with the
 * access token and the user profile.
 */
internal fun wechatLoginRequest(code: String, nickname: String?, avatarUrl: String?): SessionInfo {
    val body = JSONObject().put("code", code)
    if (!nickname.isNullOrBlank()) body.put("nickname", nickname)
    if (!avatarUrl.isNullOrBlank()) body.put("avatar_url", avatarUrl)
    // No token is passed here because this call is what issues one.
    val response = RemoteApi.postJson("/auth/wechat-login", body)
    // getString throws when access_token is absent, so the profile is never fetched without a
    // token.
    val token = response.getString("access_token")
    // Fetch the profile with the new token.
    val meJson = RemoteApi.request("/user/me", "GET", token)
    return SessionInfo(token, RemoteApi.parseUser(meJson))
}
