/*
 * Adapts the view model's institution color lookup into a plain (String) -> Color function object
 * that a row can receive.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.ui.graphics.Color
import com.pelnolin.allen.study.champ.state.AppViewModel

internal class InstitutionColorFunction(private val receiver: AppViewModel) : (String) -> Color {
    override fun invoke(institutionId: String): Color {
        return receiver.getInstitutionColor(institutionId)
    }
}
