/*
 * Downloads an image over HTTP(S) and decodes it into a Bitmap. It returns null when the URL does
 * not open an HTTP connection, when the server answers outside 2xx, or when any step throws.
 * Loading this object first turns off the OSS SDK's logging.
 */
package com.pelnolin.allen.study.champ.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.alibaba.sdk.android.oss.common.OSSLog
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL

object OssImageLoader {

    init {
        OSSLog.disableLog()
    }

    fun loadBitmap(imageUrl: String): Bitmap? {
        // A non-HTTP connection gives null, while a malformed URL throws here, outside
        // runCatching, so that error reaches the caller.
        val connection = URL(imageUrl).openConnection() as? HttpURLConnection ?: return null
        return runCatching {
            connection.apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                doInput = true
            }
            connection.connect()
            
            // Non-2xx responses yield null instead of decoding an error body; the connection is
            // still released below.
            if (connection.responseCode !in 200..299) {
                return@runCatching null
            }
            
            val inputStream = BufferedInputStream(connection.inputStream)
            inputStream.use { BitmapFactory.decodeStream(it) }
        }.getOrNull().also {
            connection.disconnect()
        }
    }
}
