/*
 * Builds a lazy-list item showing the wish section, whose delete callback writes the chosen wish
 * into state owned by the caller.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pelnolin.allen.study.champ.model.Wish
import com.pelnolin.allen.study.champ.state.AppViewModel

internal fun wishListItem(
    viewModel: AppViewModel,
    wishToDelete: MutableState<Wish?>
): @Composable LazyItemScope.() -> Unit = {
    // Selecting a wish marks it as the one awaiting delete confirmation.
    val onDelete = remember {
        { wish: Wish ->
            wishToDelete.value = wish
        }
    }
    WishListSection(viewModel, onDelete)
}
