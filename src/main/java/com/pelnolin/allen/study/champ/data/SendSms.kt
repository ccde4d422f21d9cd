/*
 * Posts a phone number to /auth/send-sms with no token argument and returns the raw JSON reply.
 */
package com.pelnolin.allen.study.champ.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendSms(phone: String): JSONObject = withContext(Dispatchers.IO) {
    RemoteApi.postJson("/auth/send-sms", JSONObject().put("phone", phone))
}
