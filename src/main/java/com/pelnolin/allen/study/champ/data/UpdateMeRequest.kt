/*
 * Builds a JSON body from whichever profile fields are given, PATCHes /user/me with the token, and
 * returns the server's updated RemoteUser.
 */
package com.pelnolin.allen.study.champ.data

import org.json.JSONObject

/** PATCH /user/me — only non-null fields are sent. */
internal fun updateMeRequest(
    role: String?,
    nickname: String?,
    avatarIdx: Int?,
    avatarUrl: String?,
    token: String?
): RemoteUser {
    // If every field is null, an empty object is still sent; keys are snake_case, e.g. avatarIdx
    // goes out as avatar_idx.
    val body = JSONObject()
    if (role != null) body.put("role", role)
    if (nickname != null) body.put("nickname", nickname)
    if (avatarIdx != null) body.put("avatar_idx", avatarIdx)
    if (avatarUrl != null) body.put("avatar_url", avatarUrl)
    val response = RemoteApi.requestWithBody("/user/me", "PATCH", body, token)
    return RemoteApi.parseUser(response)
}
