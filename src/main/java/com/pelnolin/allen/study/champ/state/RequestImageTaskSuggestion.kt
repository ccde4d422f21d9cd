package com.pelnolin.allen.study.champ.state

import android.net.Uri
import android.util.Log
import java.io.FileNotFoundException
import kotlinx.coroutines.CancellationException

suspend fun AppViewModel.requestImageTaskSuggestion(
    imageUris: List<Uri>,
    token: String,
    extraText: String,
    openInAgent: Boolean,
    appendRequestMessage: Boolean,
    showDialogOnSuccess: Boolean,
    onComplete: (() -> Unit)?
) {
    val suggestionResult = runCatching {
        // Uploads run one at a time; any failure skips extraction and goes to onFailure.
        val uploadedUrls = imageUris.map { uri ->
            imageUploader(token, uri)
        }
        Log.i("ImageTask", "图片上传完成 count=${uploadedUrls.size} urls=$uploadedUrls")
        // Blank text is sent as null, with no audio URLs.
        mediaTaskExtractor(token, extraText.ifBlank { null }, uploadedUrls, emptyList())
    }

    suggestionResult.onSuccess { suggestion ->
        if (openInAgent || appendRequestMessage) {
            appendSuggestionMessage(suggestion, showDialogOnSuccess)
        } else {
            if (suggestion.addedTasks.isNotEmpty()) {
                appendSuggestionMessage(suggestion, showDialogOnSuccess)
            } else {
                showToast("暂未识别到待添加任务")
            }
        }
    }.onFailure { error ->
        Log.e("ImageTask", "图片任务识别失败", error)
        // A cancelled request (a newer one replaced it, or the user cancelled) reports nothing and
        // ends here, so the flags and onComplete stay with the request that replaced it.
        if (error is CancellationException) throw error
        if (handleUnauthorized(error)) return@onFailure
        val message = when (error) {
            is FileNotFoundException -> "无法读取所选图片，请重新选择后重试"
            else -> userFriendlyErrorMessage(error, "图片任务识别失败，请稍后再试")
        }
        showToast(message)
    }

    // Runs after either outcome but cancellation, even unauthorized errors, so these flags reset.
    isMediaRecognizing = false
    recognizingImageUri = null
    onComplete?.invoke()
}
