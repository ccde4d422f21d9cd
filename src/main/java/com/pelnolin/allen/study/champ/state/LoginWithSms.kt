/*
 * Signs in with a phone number and SMS code, then stores the returned token and profile and
 * persists the session.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.LoginMethod
import com.pelnolin.allen.study.champ.data.RemoteApi
import com.pelnolin.allen.study.champ.model.MainTab

suspend fun AppViewModel.loginWithSms(phone: String, code: String) {
    runCatching { RemoteApi.smsLogin(phone, code) }
        .onSuccess { info ->
            updateLastLoginMethod(LoginMethod.PHONE)
            authToken = info.token
            applyRemoteProfile(info.user)
            persistSession()
            // If the refresh fails, tab selection, the login step and the success toast are
            // skipped, but the saved session remains.
            if (!refreshRemoteState(info.token)) return@onSuccess
            selectedTab = MainTab.LOGIN
            loginFlowStep = LoginFlowStep.AUTH
            showToast("登录成功")
            finalizeLoginRoleSelection()
        }
        .onFailure { error ->
            if (handleUnauthorized(error)) return
            showToast(userFriendlyErrorMessage(error, "登录失败，请稍后再试"))
        }
}
