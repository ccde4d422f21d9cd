/*
 * Downloads an avatar bitmap from a URL, sets it on the view model on the main thread, then caches
 * it to a local file as PNG.
 */
package com.pelnolin.allen.study.champ.state

import android.graphics.Bitmap

import com.pelnolin.allen.study.champ.services.OssImageLoader

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.runLoadAvatarBitmap(
    url: String,
    target: File
) {
    // A null bitmap ends the call before any state or file is touched.
    val bitmap = OssImageLoader.loadBitmap(url) ?: return
    withContext(Dispatchers.Main) {
        avatarBitmap = bitmap
    }
    // Best-effort write of the avatar to the local cache file
    runCatching {
        FileOutputStream(target).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }
}
