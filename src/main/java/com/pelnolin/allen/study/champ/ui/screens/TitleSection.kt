/*
 * Adds an 8dp spacer, then TitleField wrapped in EditSection under a fixed section string. As a
 * LazyItemScope extension, it can only be called inside a lazy list item.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp

@androidx.compose.runtime.Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.TitleSection(
    title: androidx.compose.runtime.MutableState<String>,
    placeholder: @androidx.compose.runtime.Composable () -> Unit
) {
    androidx.compose.foundation.layout.Spacer(
        modifier = androidx.compose.ui.Modifier
            .height(
                8.dp
            )
    )
    EditSection(
        "任务名称"
    ) {
        TitleField(
            title,
            placeholder
        )
    }
}
