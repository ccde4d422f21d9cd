/*
 * Draws the icon for the input-mode toggle, showing a keyboard while voice mode is on and a
 * microphone otherwise. Reading isVoiceMode.value recomposes the icon whenever that state changes.
 * The icon only reads the state and never writes it.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.ui.theme.ScInk2

@Composable
internal fun VoiceModeToggleIcon(isVoiceMode: MutableState<Boolean>) {
    // The content description is the text screen readers announce, and the size and tint are
    // fixed.
    Icon(
        imageVector = if (isVoiceMode.value) Icons.Default.Keyboard else Icons.Default.Mic,
        contentDescription = "切换输入模式",
        modifier = Modifier.size(20.dp),
        tint = ScInk2
    )
}
