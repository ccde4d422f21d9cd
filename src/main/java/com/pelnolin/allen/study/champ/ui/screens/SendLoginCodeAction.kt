/*
 * Wraps the view model's sendLoginCode call as a no-argument function object.
 */
package com.pelnolin.allen.study.champ.ui.screens

import com.pelnolin.allen.study.champ.state.AppViewModel

internal class SendLoginCodeAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.sendLoginCode()
}
