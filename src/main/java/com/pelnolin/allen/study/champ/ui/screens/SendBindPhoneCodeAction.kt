/*
 * Wraps the view model's sendBindPhoneCode call as a no-argument function object.
 */
package com.pelnolin.allen.study.champ.ui.screens

import com.pelnolin.allen.study.champ.state.AppViewModel

internal class SendBindPhoneCodeAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.sendBindPhoneCode()
}
