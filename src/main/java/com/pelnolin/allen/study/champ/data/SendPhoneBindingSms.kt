/*
 * Posts a phone number with the user's token to /user/send-phone-binding-sms and returns the reply
 * JSON unparsed.
 */
package com.pelnolin.allen.study.champ.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendPhoneBindingSms(phone: String, token: String): JSONObject = withContext(Dispatchers.IO) {
    RemoteApi.postJson(
        "/user/send-phone-binding-sms",
        JSONObject().put("phone", phone),
        token,
    )
}
