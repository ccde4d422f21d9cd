/*
 * Uploads a recorded audio file, then passes its URL and an optional text hint to the task
 * extractor and shows the result. Upload and extraction run in one runCatching, so a failure in
 * either follows the same error path. On success it uses the same append-or-toast choice as the
 * media version, but shows a fixed toast when nothing was added. Except on cancellation, every
 * path clears isMediaRecognizing and calls onComplete.
 */
package com.pelnolin.allen.study.champ.state

import android.util.Log
import java.io.File
import kotlinx.coroutines.CancellationException

internal suspend fun AppViewModel.runVoiceTaskSuggestion(
    token: String,
    audioFile: File,
    extraText: String,
    openInAgent: Boolean,
    appendRequestMessage: Boolean,
    showDialogOnSuccess: Boolean,
    onComplete: (() -> Unit)?
) {
    val result = runCatching {
        val audioUrl = audioUploader(token, audioFile)
        Log.i("VoiceTask", "音频上传完成 url=$audioUrl")
        // Blank extra text is sent as null, so the extractor receives only real hints.
        val textHint = extraText.takeIf { it.isNotBlank() }
        mediaTaskExtractor(token, textHint, emptyList(), listOf(audioUrl))
    }
    result.onSuccess { suggestion ->
        if (openInAgent || appendRequestMessage) {
            appendSuggestionMessage(
                suggestion,
                showDialogOnSuccess
            )
        } else if (suggestion.addedTasks.isNotEmpty()) {
            appendSuggestionMessage(
                suggestion,
                showDialogOnSuccess
            )
        } else {
            showToast("暂未识别到待添加任务")
        }
    }
    result.onFailure { error ->
        Log.e(
            "VoiceTask",
            "语音任务识别失败",
            error
        )
        // A cancelled request (a newer one replaced it, or the user cancelled) reports nothing and
        // ends here, so the flag and onComplete stay with the request that replaced it.
        if (error is CancellationException) throw error
        if (handleUnauthorized(error)) {
            isMediaRecognizing = false
            onComplete?.invoke()
            return
        }
        val message = userFriendlyErrorMessage(
            error,
            "语音任务识别失败，请稍后再试"
        )
        showToast(message)
    }
    isMediaRecognizing = false
    onComplete?.invoke()
}
