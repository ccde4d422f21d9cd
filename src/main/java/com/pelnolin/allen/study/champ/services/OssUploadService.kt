package com.pelnolin.allen.study.champ.services

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.pelnolin.allen.study.champ.data.OssUploadCredentials
import com.pelnolin.allen.study.champ.data.fetchOssUploadCredentials
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads picked images and voice recordings to OSS with the STS credentials the server hands out
 * for each file, and returns the URL the file is then served at.
 */
object OssUploadService {
    /** The OSS client of the last credentials, reused while the server hands out the same STS token. */
    @Volatile
    private var prefetched: Pair<OssUploadCredentials, OSSClient>? = null

    suspend fun uploadImage(context: Context, token: String, uri: Uri): String =
        upload(context, token, "image", uri.lastPathSegment ?: "image.jpg") {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw FileNotFoundException("Unable to open $uri")
        }

    suspend fun uploadAudio(context: Context, token: String, file: File): String =
        upload(context, token, "audio", file.name) { file.readBytes() }

    fun downloadImage(url: String): Bitmap? = OssImageLoader.loadBitmap(url)

    fun clearPrefetchedCredentials() {
        prefetched = null
    }

    private suspend fun upload(
        context: Context,
        token: String,
        mediaType: String,
        fileName: String,
        readBytes: () -> ByteArray,
    ): String = withContext(Dispatchers.IO) {
        val bytes = readBytes()
        val credentials = fetchOssUploadCredentials(mediaType, fileName, token)
        // Throws ClientException or ServiceException when the upload fails.
        client(context, credentials).putObject(PutObjectRequest(credentials.bucket, credentials.objectKey, bytes))
        credentials.publicUrl!!
    }

    private fun client(context: Context, credentials: OssUploadCredentials): OSSClient {
        prefetched?.let { (known, client) ->
            if (known.endpoint == credentials.endpoint && known.securityToken == credentials.securityToken) return client
        }
        val provider = OSSStsTokenCredentialProvider(credentials.accessKeyId, credentials.accessKeySecret, credentials.securityToken)
        return OSSClient(context.applicationContext, credentials.endpoint, provider).also { prefetched = credentials to it }
    }
}
