/*
 * Collects a wish name and a point cost in local state. When the button is pressed with both
 * valid, it passes the trimmed name and the parsed cost to addWish and switches to the profile
 * tab.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel

/** A wish's name and its cost in points, saved through addWish. */
@Composable
fun AddWishScreen(viewModel: AppViewModel) {
    // Plain remember, so the typed values are lost whenever this screen leaves composition.
    var name by remember { mutableStateOf("") }
    var cost by remember { mutableStateOf("") }

    SubScreenScaffold(viewModel, MainTab.ADD_WISH, backTo = MainTab.PROFILE, spacing = 16.dp) {
        TextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("愿望") },
            singleLine = true,
        )
        // Non-digits are dropped and at most six digits are kept, so the cost tops out at 999999
        // and toIntOrNull cannot overflow. For example, pasting "1,200pts" leaves "1200".
        TextField(
            value = cost,
            onValueChange = { cost = it.filter(Char::isDigit).take(6) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("所需积分") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // A press does nothing when the name is blank or the cost is empty or zero. For example,
        // "000" parses to 0 and is rejected, and the fields stay as they are.
        Button(
            onClick = {
                val points = cost.toIntOrNull()
                if (name.isNotBlank() && points != null && points > 0) {
                    viewModel.addWish(name.trim(), points)
                    viewModel.selectedTab = MainTab.PROFILE
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("添加")
        }
    }
}
