/*
 * Sends a phone number and code to RemoteApi to bind the phone. On success it records WeChat as
 * the last login method, applies the returned profile, saves the session and moves on to role
 * selection.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.LoginMethod
import com.pelnolin.allen.study.champ.data.RemoteApi

internal suspend fun AppViewModel.bindPhoneAfterWechatWork(token: String, phone: String, code: String) {
    runCatching { RemoteApi.bindPhone(token, phone, code) }.onSuccess { user ->
                updateLastLoginMethod(LoginMethod.WECHAT)
                applyRemoteProfile(user)
                persistSession()
                loginFlowStep = LoginFlowStep.AUTH
                showToast("手机号绑定成功")
                finalizeLoginRoleSelection()
    }.onFailure { error ->
                if (handleUnauthorized(error)) return
                showToast(userFriendlyErrorMessage(error, "手机号绑定失败，请稍后再试"))
    }
}
