/*
 * Shows the wish list in one white card, reading viewModel.wishes directly. The header's add
 * button switches viewModel.selectedTab to the add-wish tab. Each wish shows its name and its cost
 * in points, then either a redeemed label or a redeem button, and a delete icon. Redeeming goes
 * straight to the view model, while deletion is only passed to onDelete.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.Wish
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import com.pelnolin.allen.study.champ.ui.theme.ScInk3

/** The wishes with redeem and delete; onDelete only asks, the caller confirms. */
@Composable
internal fun WishListSection(viewModel: AppViewModel, onDelete: (Wish) -> Unit) {
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        // The 8 dp spacing applies between the header, the empty hint and every wish row.
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("愿望清单", Modifier.weight(1f), color = ScInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Switching tabs is all this button does. The label comes from the same MainTab
                // entry it selects.
                TextButton(onClick = { viewModel.selectedTab = MainTab.ADD_WISH }) { Text(MainTab.ADD_WISH.label) }
            }
            // The header and add button stay visible with an empty list, so a first wish can still
            // be added.
            if (viewModel.wishes.isEmpty()) {
                Text("还没有愿望", color = ScInk3, style = MaterialTheme.typography.bodySmall)
            }
            viewModel.wishes.forEach { wish ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets the name column take the free width and keeps the buttons at
                    // the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(wish.name, color = ScInk)
                        Text("${wish.cost} 积分", color = ScInk3, style = MaterialTheme.typography.bodySmall)
                    }
                    // Only the exact status "redeemed" hides the redeem button. Any other status,
                    // including unknown ones, can be redeemed.
                    if (wish.status == "redeemed") {
                        Text("已兑换", color = ScInk3)
                    } else {
                        // The tap calls redeemWish with the whole wish. Any point check is left to
                        // the view model.
                        TextButton(onClick = { viewModel.redeemWish(wish) }) { Text("兑换") }
                    }
                    // The delete icon is shown for redeemed wishes too.
                    IconButton(onClick = { onDelete(wish) }) {
                        Icon(Icons.Filled.Delete, contentDescription = "删除")
                    }
                }
            }
        }
    }
}
