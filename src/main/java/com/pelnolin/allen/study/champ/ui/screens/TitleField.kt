/*
 * Shows a full-width, white, rounded text field bound both ways to the caller's title state. It
 * displays the current value and writes every edit straight back, with no trimming or length
 * limit, so the caller sees each keystroke.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.unit.dp

@androidx.compose.runtime.Composable
internal fun TitleField(
    title: androidx.compose.runtime.MutableState<String>,
    placeholder: @androidx.compose.runtime.Composable () -> Unit
) {
    val text = title.value
    // Both indicator colors are transparent, so the field shows no underline whether it is focused
    // or not.
    androidx.compose.material3.TextField(
        value = text,
        onValueChange = { newText ->
            title.value = newText
        },
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
        colors = androidx.compose.material3.TextFieldDefaults.colors(
            focusedContainerColor = androidx.compose.ui.graphics.Color.White,
            unfocusedContainerColor = androidx.compose.ui.graphics.Color.White,
            focusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
            unfocusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent
        ),
        placeholder = placeholder
    )
}
