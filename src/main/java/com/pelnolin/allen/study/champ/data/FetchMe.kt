/*
 * Loads the user for the given token from /user/me on the IO dispatcher.
 */
package com.pelnolin.allen.study.champ.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchMe(token: String): RemoteUser = withContext(Dispatchers.IO) {
    val json = RemoteApi.request("/user/me", "GET", token)
    RemoteApi.parseUser(json)
}
