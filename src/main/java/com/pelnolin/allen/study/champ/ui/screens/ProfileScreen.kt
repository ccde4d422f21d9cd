package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.Wish
import com.pelnolin.allen.study.champ.state.AppViewModel

@Composable
fun ProfileScreen(viewModel: AppViewModel) {
    // Set by a wish's delete button; the wish is deleted only after the dialog confirms.
    val wishToDelete = remember { mutableStateOf<Wish?>(null) }
    // The cheapest wish not yet redeemed is the next goal.
    val nextWish = viewModel.wishes.filter { it.status != "redeemed" }.minByOrNull { it.cost }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(content = profileTitleItem(viewModel))
        item(content = profileHeroItem(viewModel))
        if (nextWish != null) {
            val progress = if (nextWish.cost > 0) (viewModel.points.toFloat() / nextWish.cost).coerceIn(0f, 1f) else 1f
            item(content = pointsProgressItem(viewModel, nextWish, progress))
        }
        item(content = wishListItem(viewModel, wishToDelete))
    }

    wishToDelete.value?.let { wish ->
        AlertDialog(
            onDismissRequest = { wishToDelete.value = null },
            title = { Text("删除愿望") },
            text = { Text("确定删除「${wish.name}」吗？") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteWish(wish)
                    wishToDelete.value = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { wishToDelete.value = null }) { Text("取消") } },
        )
    }
}
