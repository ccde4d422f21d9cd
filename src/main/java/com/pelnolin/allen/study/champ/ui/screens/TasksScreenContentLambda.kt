package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Holds every argument of tasksScreenContent so the same call can be run again later with a new
 * Composer. The three change masks are handed on untouched.
 */
class TasksScreenContentLambda(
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
  val `$changed`: Int,
  val `$changed1`: Int,
  val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * p1 becomes the composer and p2 the force flag. All other arguments are the captured values, so
   * each run repeats the first call's inputs.
   */
  override operator fun invoke(p1: Composer, p2: Int) {
    tasksScreenContent(
      modifier = modifier, paddingValues = paddingValues, title = title, subtitle = subtitle,
      label = label, detail = detail, color = color, enabled = enabled, accentColor = accentColor,
      onClick = onClick, onLongClick = onLongClick, onDismiss = onDismiss, content = content,
      `$changed` = `$changed`, `$changed1` = `$changed1`, `$changed2` = `$changed2`, `$composer` =
      p1, `$force` = p2)
  }
}
