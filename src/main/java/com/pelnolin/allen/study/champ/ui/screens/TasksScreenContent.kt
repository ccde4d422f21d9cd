package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.pelnolin.allen.study.champ.ui.theme.scInk3

/**
 * Holds every argument of tasksScreenContent so the same call can be run again later. The three
 * change masks are kept as they were captured.
 */
class TasksScreenContent(
  val modifier: Modifier,
  val paddingValues: PaddingValues,
  val title: String,
  val subtitle: String,
  val label: String,
  val detail: String,
  val color: Color,
  val enabled: Boolean,
  val accentColor: Color,
  val onClick: () -> Unit,
  val onLongClick: () -> Unit,
  val onDismiss: () -> Unit,
  val content: @Composable ((PaddingValues) -> Unit),
  val changed: Int,
  val changed1: Int,
  val changed2: Int,
) {
  /**
   * All arguments are the captured values, so each run repeats the first call's inputs.
   */
  @Composable
  operator fun invoke() {
    tasksScreenContent(
      modifier = modifier, paddingValues = paddingValues, title = title, subtitle = subtitle,
      label = label, detail = detail, color = color, enabled = enabled, accentColor = accentColor,
      onClick = onClick, onLongClick = onLongClick, onDismiss = onDismiss, content = content)
  }
}

/** A pressable entry: title and label in a row with a dismiss button, subtitle, detail, then the content. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun tasksScreenContent(
  modifier: Modifier, paddingValues: PaddingValues, title: String, subtitle: String, label: String, detail: String,
  color: Color, enabled: Boolean, accentColor: Color, onClick: () -> Unit, onLongClick: () -> Unit, onDismiss: () -> Unit,
  content: @Composable ((PaddingValues) -> Unit),
) {
  Column(modifier.combinedClickable(enabled = enabled, onClick = onClick, onLongClick = onLongClick).padding(paddingValues)) {
    Row {
      Text(title, Modifier.weight(1f), color = color, fontWeight = FontWeight.Bold)
      Text(label, color = accentColor)
      IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "关闭") }
    }
    Text(subtitle, color = scInk3)
    Text(detail, color = scInk3)
    content(paddingValues)
  }
}
