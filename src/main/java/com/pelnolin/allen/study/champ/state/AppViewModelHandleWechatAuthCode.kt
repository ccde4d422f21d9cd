/*
 * Exchanges a WeChat authorization code for a remote login, stores the token and profile,
 * refreshes remote state, then picks the next login step.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.LoginMethod
import com.pelnolin.allen.study.champ.data.RemoteApi
import com.pelnolin.allen.study.champ.model.MainTab

internal suspend fun AppViewModel.runHandleWechatAuthCode(code: String) {
    runCatching {
        RemoteApi.wechatLogin(code)
    }.onSuccess { remoteAuth ->
        updateLastLoginMethod(LoginMethod.WECHAT)
        authToken = remoteAuth.token
        applyRemoteProfile(remoteAuth.user)
        persistSession()
        // A false refresh result ends the call here, leaving the tab and login step unchanged.
        if (!refreshRemoteState(remoteAuth.token)) return

        selectedTab = MainTab.LOGIN
        // Accounts that are not yet a phone number must bind one first
        loginFlowStep = if (looksLikePhoneNumber(remoteAuth.user.account)) {
            LoginFlowStep.AUTH
        } else {
            LoginFlowStep.BIND_PHONE
        }
        // Only accounts that already look like a phone number go on to the student role sync;
        // others are asked to bind one.
        if (loginFlowStep == LoginFlowStep.AUTH) {
            finalizeLoginRoleSelection()
        } else {
            showToast("微信登录成功，请先绑定手机号")
        }
    }.onFailure { error ->
        if (handleUnauthorized(error)) return
        showToast("微信登录失败")
    }
}
