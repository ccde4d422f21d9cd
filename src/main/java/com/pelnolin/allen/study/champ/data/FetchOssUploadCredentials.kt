/*
 * Requests upload credentials for one file by posting its media type and file name with the token
 * to /media/oss-sts on the IO dispatcher, then copies eight string fields of the reply into
 * OssUploadCredentials.
 */
package com.pelnolin.allen.study.champ.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun fetchOssUploadCredentials(
    mediaType: String,
    fileName: String,
    token: String,
): OssUploadCredentials = withContext(Dispatchers.IO) {
    val json = RemoteApi.postJson(
        "/media/oss-sts",
        JSONObject()
            .put("media_type", mediaType)
            .put("file_name", fileName),
        token,
    )
    // A missing field makes getString throw, so no credentials object is built from a partial
    // reply.
    OssUploadCredentials(
        accessKeyId = json.getString("access_key_id"),
        accessKeySecret = json.getString("access_key_secret"),
        securityToken = json.getString("security_token"),
        expiration = json.getString("expiration"),
        bucket = json.getString("bucket"),
        endpoint = json.getString("endpoint"),
        objectKey = json.getString("object_key"),
        publicUrl = json.getString("public_url"),
    )
}
