/*
 * Passes the view model's context, a token and an audio file to OssUploadService, returning its
 * string result.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.services.OssUploadService
import java.io.File

private suspend fun AppViewModel.audioUpload(token: String, file: File): String = OssUploadService.uploadAudio(context, token, file)
