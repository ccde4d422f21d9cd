/*
 * Requests a login SMS code for the phone. Success starts the countdown, and failure shows a
 * friendly error.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.RemoteApi

internal suspend fun AppViewModel.sendLoginCode(phone: String) {
  // Unlike sendBindPhoneCode, this call sends no token.
  runCatching { RemoteApi.sendSms(phone) }
      .onSuccess {
        startLoginCountdown()
        showToast("验证码已发送")
      }
      .onFailure { throwable ->
        if (handleUnauthorized(throwable)) return@onFailure
        showToast(userFriendlyErrorMessage(throwable, "验证码发送失败，请稍后再试"))
      }
}
