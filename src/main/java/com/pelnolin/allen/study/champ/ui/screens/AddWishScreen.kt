package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.ScPaperSoft

/** A wish's name and its cost in points, saved through addWish. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddWishScreen(viewModel: AppViewModel) {
    var name by remember { mutableStateOf("") }
    var cost by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(MainTab.ADD_WISH.label) },
                navigationIcon = {
                    IconButton(onClick = { viewModel.selectedTab = MainTab.PROFILE }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ScPaperSoft),
            )
        },
        containerColor = ScPaperSoft,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("愿望") },
                singleLine = true,
            )
            TextField(
                value = cost,
                onValueChange = { cost = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("所需积分") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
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
}
