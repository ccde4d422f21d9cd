/*
 * Builds a lazy-list item lambda that draws the profile hero card for the given view model.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelnolin.allen.study.champ.state.AppViewModel

internal fun profileHeroItem(
    viewModel: AppViewModel
): @Composable LazyItemScope.() -> Unit = {
    ProfileHeroCard(viewModel)
}
