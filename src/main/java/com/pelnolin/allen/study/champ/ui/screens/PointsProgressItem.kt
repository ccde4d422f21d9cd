/*
 * Wraps the points progress card in a lazy-list item lambda that shows progress toward the next
 * wish.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelnolin.allen.study.champ.model.Wish
import com.pelnolin.allen.study.champ.state.AppViewModel

/**
 * The lambda captures its arguments, so a changed progress value needs a newly built item.
 */
internal fun pointsProgressItem(
    viewModel: AppViewModel,
    nextWish: Wish,
    progress: Float
): @Composable LazyItemScope.() -> Unit = {
    PointsProgressCard(viewModel, nextWish, progress)
}
