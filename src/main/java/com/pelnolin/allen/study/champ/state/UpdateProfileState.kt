/*
 * Sends a new nickname to the remote API, and catches any failure here instead of passing it to
 * the caller.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.RemoteApi

internal suspend fun AppViewModel.updateProfileState(token: String, newNickname: String) {
    runCatching {
        RemoteApi.updateMe(
            token = token,
            nickname = newNickname
        )
    }.onFailure {
        // The toast is shown only when handleUnauthorized returns false.
        if (!handleUnauthorized(it)) {
            showToast(userFriendlyErrorMessage(it, "资料同步失败，请稍后再试"))
        }
    }
}
