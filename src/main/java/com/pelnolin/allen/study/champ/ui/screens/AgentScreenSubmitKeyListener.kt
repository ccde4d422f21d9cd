/*
 * Handles key events by calling the submit callback when Enter is released and returning true to
 * consume the event.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.ui.input.key.KeyEvent
import android.view.KeyEvent as AndroidKeyEvent

internal class AgentScreenSubmitKeyListener(
    private val submitInput: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Matching only ACTION_UP submits once per press; other keys return false and pass
        // through.
        if (
            event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_UP &&
            event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_ENTER
        ) {
            submitInput()
            return true
        }
        return false
    }
}
