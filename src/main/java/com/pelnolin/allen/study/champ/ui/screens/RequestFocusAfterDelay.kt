/*
 * Waits 50 ms before requesting focus, and swallows any exception thrown by requestFocus.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestFocusAfterDelay(focusRequester: FocusRequester) {
    delay(50)
    runCatching {
        focusRequester.requestFocus()
    }
}
