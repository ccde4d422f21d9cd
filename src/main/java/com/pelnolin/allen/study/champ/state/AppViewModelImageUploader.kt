package com.pelnolin.allen.study.champ.state

import android.net.Uri

import com.pelnolin.allen.study.champ.services.OssUploadService

/**
 * The token is passed through unchanged with the view model's context.
 */
internal suspend fun AppViewModel.runImageUpload(token: String, uri: Uri): String {
    return OssUploadService.uploadImage(context, token, uri)
}
