/*
 * Builds a lazy-list item lambda that renders the profile title header from the given view model.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelnolin.allen.study.champ.state.AppViewModel

internal fun profileTitleItem(
    viewModel: AppViewModel
): @Composable LazyItemScope.() -> Unit = {
    ProfileTitleHeader(viewModel)
}
