/*
 * Renders a detail screen for the view model's daily quote, and exits it by switching the view
 * model's selected tab back to TASKS. IdiomDetailScreen reads dailyQuote once, then builds a
 * Scaffold whose LazyColumn stacks a header, optional example and source cards, and a footer.
 * DetailCard and DetailSection are small shared composables that each draw a title label over body
 * text in the scInk3 and scInk2 theme colours.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.swipeBack
import com.pelnolin.allen.study.champ.ui.theme.scInk2
import com.pelnolin.allen.study.champ.ui.theme.scInk3
import com.pelnolin.allen.study.champ.ui.theme.scPaperSoft

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdiomDetailScreen(viewModel: AppViewModel) {
    // With no daily quote the composable returns before emitting anything, so the screen draws
    // nothing at all rather than an empty scaffold, and every later step can treat quote as
    // non-null.
    val quote = viewModel.dailyQuote ?: return

    // System back, the swipe gesture on the Scaffold and the top bar arrow all run the same
    // assignment to MainTab.TASKS, so all three must change together if the exit target changes.
    BackHandler { viewModel.selectedTab = MainTab.TASKS }

    androidx.compose.material3.Scaffold(
        modifier = Modifier.swipeBack { viewModel.selectedTab = MainTab.TASKS },
        topBar = {
            TopAppBar(
                title = { Text(text = "成語") },
                navigationIcon = {
                    IconButton(onClick = { viewModel.selectedTab = MainTab.TASKS }) {
                        // With a null contentDescription, accessibility services get no label for
                        // this back button.
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = scPaperSoft)
            )
        },
        containerColor = scPaperSoft
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                IdiomHeader(quote = quote)
            }

            // A null or blank example, such as "  ", adds no list item at all, so no empty card
            // appears and the list can shrink to just header and footer.
            quote.example
                ?.takeIf { it.isNotBlank() }
                ?.let { example ->
                    item {
                        DetailCard(title = "例句", content = example, containerColor = Color.White)
                    }
                }

            // Source follows the same rule as the example, and since it is added second, its card
            // always sits below the example card when both are present.
            quote.source
                ?.takeIf { it.isNotBlank() }
                ?.let { source ->
                    item {
                        DetailCard(title = "出處", content = source, containerColor = Color.White)
                    }
                }

            item {
                IdiomFooter()
            }
        }
    }
}

/**
 * Lays out the same title-over-content pair as DetailCard, but in a bare full-width column without
 * a card surface or inner padding.
 */
@Composable
fun DetailSection(title: String, content: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = title,
            color = scInk3,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            text = content,
            color = scInk2,
            style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
internal fun DetailCard(title: String, content: String, containerColor: Color) {
    // The caller chooses containerColor; both calls in this file pass white, which sets the cards
    // apart from the scPaperSoft screen background.
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = title, color = scInk3, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
            // Only the content is forced to full width; the title keeps its natural width inside
            // the padded column.
            Text(
                text = content,
                color = scInk2,
                style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
