/*
 * Requests a phone-binding SMS code using the session token. Success starts the resend countdown
 * and shows a confirmation toast.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.RemoteApi

internal suspend fun AppViewModel.sendBindPhoneCode(token: String, phone: String) {
  runCatching { RemoteApi.sendPhoneBindingSms(token, phone) }
      .onSuccess {
        startLoginCountdown()
        showToast("验证码已发送")
      }
      .onFailure { throwable ->
        if (handleUnauthorized(throwable)) return@onFailure
        // Failures that handleUnauthorized claims get no toast. Others show a friendly message
        // with this fallback text.
        showToast(userFriendlyErrorMessage(throwable, "验证码发送失败，请稍后再试"))
      }
}
