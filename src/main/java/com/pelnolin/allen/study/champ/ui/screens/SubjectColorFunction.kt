/*
 * Wraps the view model's subject color lookup as a (String) -> Color function object, forwarding
 * each call unchanged.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.ui.graphics.Color
import com.pelnolin.allen.study.champ.state.AppViewModel

internal class SubjectColorFunction(private val receiver: AppViewModel) : (String) -> Color {
    override fun invoke(subject: String): Color {
        return receiver.getSubjectColor(subject)
    }
}
