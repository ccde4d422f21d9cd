package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.ScInk

/** Profile title row; the gear opens Settings. */
@Composable
internal fun ProfileTitleHeader(viewModel: AppViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = MainTab.PROFILE.label,
            modifier = Modifier.weight(1f),
            color = ScInk,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        IconButton(onClick = { viewModel.selectedTab = MainTab.SETTINGS }) {
            Icon(Icons.Filled.Settings, contentDescription = MainTab.SETTINGS.label, tint = ScInk)
        }
    }
}
