/*
 * Asks the server to set the signed-in user's role to student, then applies the returned profile
 * and saves the session.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.RemoteApi

internal suspend fun AppViewModel.runFinalizeLoginRoleSelection(token: String) {
    runCatching {
        RemoteApi.updateMe(
            token = token,
            role = "student"
        )
    }.onSuccess { profile ->
        applyRemoteProfile(profile)
        persistSession()
    }.onFailure { error ->
        if (handleUnauthorized(error)) return
        // The session is still saved when the role sync fails, unless the error was handled as
        // unauthorized.
        persistSession()
        showToast(userFriendlyErrorMessage(error, "身份设置同步失败，请稍后再试"))
    }
}
