/*
 * Adds a task's detail tags to a flow row: estimated minutes, then an optional deadline, then the
 * status in the colour the caller passes in.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.ui.theme.scInk2

import java.time.format.DateTimeFormatter

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.TaskDetailsTags(
  task: StudyTask,
  statusLabel: String,
  statusColor: Color,
) {
  DetailTag("${task.est} 分钟", scInk2)
  // With a null deadline no tag is added, so the row shows just two tags.
  task.deadline?.let {
    // The pattern M月d日 has no zero padding, so March 5 renders as 3月5日.
    DetailTag("截止 ${it.format(DateTimeFormatter.ofPattern("M月d日"))}", scInk2)
  }
  DetailTag(statusLabel, statusColor)
}
