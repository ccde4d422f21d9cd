/*
 * Sends text and media URLs to the task extractor and reports the outcome in the UI. A suggestion
 * is appended as a message when the caller asks for agent or request display, or when it added
 * tasks. Otherwise its reply, or a fixed notice, is shown as a toast. Every path clears
 * isMediaRecognizing and invokes onComplete once.
 */
package com.pelnolin.allen.study.champ.state

internal suspend fun AppViewModel.runMediaTaskSuggestion(
    token: String,
    text: String?,
    imageUrls: List<String>,
    audioUrls: List<String>,
    openInAgent: Boolean,
    appendRequestMessage: Boolean,
    showDialogOnSuccess: Boolean,
    onComplete: (() -> Unit)?
) {
    val result = runCatching {
        mediaTaskExtractor(token, text, imageUrls, audioUrls)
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
            showToast(suggestion.reply.ifBlank { "暂未识别到待添加任务" })
        }
    }
    val e = result.exceptionOrNull()
    if (e != null) {
        // When handleUnauthorized reports that it took the error, no toast is shown.
        if (handleUnauthorized(e)) {
            isMediaRecognizing = false
            onComplete?.invoke()
            return
        }
        val message = userFriendlyErrorMessage(e, "智能识别暂时不可用，请稍后再试")
        showToast(message)
    }
    isMediaRecognizing = false
    onComplete?.invoke()
}
