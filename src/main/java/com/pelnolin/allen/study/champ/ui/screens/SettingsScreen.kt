package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import com.pelnolin.allen.study.champ.ui.theme.ScPaperSoft
import com.pelnolin.allen.study.champ.ui.theme.ScRose

/** Links to profile editing, subjects and institutions, and the logout. */
@Composable
fun SettingsScreen(viewModel: AppViewModel) {
    SubScreenScaffold(viewModel, MainTab.SETTINGS, backTo = MainTab.PROFILE, spacing = 12.dp) {
        listOf(MainTab.EDIT_PROFILE, MainTab.SUBJECT_SETTINGS, MainTab.INSTITUTION_SETTINGS).forEach { tab ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { viewModel.selectedTab = tab },
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                Text(tab.label, modifier = Modifier.padding(16.dp), color = ScInk)
            }
        }
        Button(
            onClick = { viewModel.logout() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ScRose),
        ) {
            Text("退出登录")
        }
    }
}

/** The frame of a sub-screen: its tab's label in a top bar whose arrow goes back to [backTo]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SubScreenScaffold(
    viewModel: AppViewModel,
    tab: MainTab,
    backTo: MainTab,
    spacing: Dp,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tab.label) },
                navigationIcon = {
                    IconButton(onClick = { viewModel.selectedTab = backTo }) {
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
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = horizontalAlignment,
            content = content,
        )
    }
}
