/*
 * Renders a daily quote as a white rounded card: the title and content always show, and every
 * other line appears only when its text has content. pinyin and sentiment are skipped when null or
 * blank. The three explanation fields each go through DetailSection under a fixed heading, in a
 * fixed order. IdiomFooter adds 24dp of space below the last card.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.DailyQuote
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import com.pelnolin.allen.study.champ.ui.theme.ScInk2
import com.pelnolin.allen.study.champ.ui.theme.ScInk3

/** The quote's title over the idiom, its pinyin and tone, then each explanation the quote carries. */
@Composable
internal fun IdiomHeader(quote: DailyQuote) {
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(quote.title, color = ScInk3, style = MaterialTheme.typography.bodySmall)
            Text(quote.content, color = ScInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            // takeIf drops blank text, so a pinyin of "  " shows nothing rather than an empty
            // line.
            quote.pinyin?.takeIf { it.isNotBlank() }?.let { Text(it, color = ScInk2) }
            quote.sentiment?.takeIf { it.isNotBlank() }?.let { Text(it, color = ScInk3, style = MaterialTheme.typography.bodySmall) }
            // Each heading is paired with its field and the order is always 释义, 字义, 详解.
            // isNullOrBlank skips null and blank fields alike, so a missing field takes no space.
            listOf("释义" to quote.explanation, "字义" to quote.characterBreakdown, "详解" to quote.detail).forEach { (title, text) ->
                if (!text.isNullOrBlank()) DetailSection(title = title, content = text)
            }
        }
    }
}

/** Bottom room below the last card. */
@Composable
internal fun IdiomFooter() {
    Spacer(Modifier.height(24.dp))
}
