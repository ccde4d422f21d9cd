/*
 * Draws one task as a white card with a subject colour bar, the title struck through once
 * completed today, a time, subject and estimate line, an optional institution line, and edit,
 * timer and complete buttons. TaskActions holds the timer and complete buttons, and
 * TimelineTaskRow wraps their complete callback so a confetti flag is raised before onToggleTask
 * runs. The overlay's callback clears that flag and launches the bounce on cardScale, which the
 * card reads in its graphicsLayer. Both showConfetti and cardScale are remembered per row, so each
 * card animates on its own.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.ui.TestTags
import com.pelnolin.allen.study.champ.ui.theme.scInk
import com.pelnolin.allen.study.champ.ui.theme.scInk3
import com.pelnolin.allen.study.champ.ui.theme.scJade
import com.pelnolin.allen.study.champ.ui.theme.scSky
import kotlinx.coroutines.launch

/** One task card: tapping it opens the details; completing it bursts confetti, then bounces the card. */
@Composable
internal fun TimelineTaskRow(
    task: StudyTask,
    runningTaskId: String?,
    runningElapsedLabel: String?,
    getSubjectColor: (String) -> Color,
    getInstitutionColor: (String) -> Color,
    onToggleTimer: () -> Unit,
    onToggleTask: () -> Unit,
    onShowTaskDetail: () -> Unit,
    onEditTask: () -> Unit,
) {
    // Raised only when an open task is completed, because unchecking a finished task goes through
    // the same callback and gets no burst.
    var showConfetti by remember { mutableStateOf(false) }
    // 1f is the card's normal size. The scale is read inside the graphicsLayer block, so the
    // animation changes how the card is drawn without measuring it again.
    val cardScale = remember { Animatable(1f) }
    // This scope belongs to the row's composition, so a bounce still running is cancelled when the
    // row leaves the screen.
    val scope = rememberCoroutineScope()
    // The Box stacks the confetti overlay over the card, in the same bounds.
    Box {
        Card(
            onClick = onShowTaskDetail,
            modifier = Modifier.fillMaxWidth().graphicsLayer { scaleX = cardScale.value; scaleY = cardScale.value }
                .testTag(TestTags.taskCard(task.id)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A 4 by 36 dp bar in the colour getSubjectColor returns for the task's subject.
                Box(Modifier.size(width = 4.dp, height = 36.dp).background(getSubjectColor(task.subject), RoundedCornerShape(2.dp)))
                Column(Modifier.weight(1f)) {
                    Text(
                        task.title,
                        color = if (task.completedToday) scInk3 else scInk,
                        fontWeight = FontWeight.SemiBold,
                        textDecoration = if (task.completedToday) TextDecoration.LineThrough else null,
                    )
                    // No start time means no time part at all, even when an end time exists. For
                    // example, 07:30 with 08:00 gives "07:30-08:00", and 07:30 alone gives
                    // "07:30".
                    val time = task.startTime?.let { listOfNotNull(it, task.endTime).joinToString("-") }
                    // Nulls are dropped before joining, so a task with no start time shows only
                    // the subject and the estimate, with no leading separator.
                    Text(listOfNotNull(time, task.subject, "${task.est} 分钟").joinToString(" · "), color = scInk3, style = MaterialTheme.typography.bodySmall)
                    // The institution line is drawn only when the task has one, tinted by
                    // getInstitutionColor.
                    task.institution?.let { Text(it, color = getInstitutionColor(it), style = MaterialTheme.typography.bodySmall) }
                }
                IconButton(onClick = onEditTask) { Icon(Icons.Outlined.Edit, contentDescription = "编辑", tint = scInk3) }
                // This trailing lambda is TaskActions' onToggleComplete. It reads completedToday
                // from the task as composed, before the toggle, so the flag reflects the state the
                // user tapped away from.
                TaskActions(task, runningTaskId, runningElapsedLabel, onToggleTimer) {
                    if (!task.completedToday) showConfetti = true
                    onToggleTask()
                }
            }
        }
        // The lambda given to ConfettiOverlay resets the flag, so a later completion can show
        // confetti again, and then runs confettiDoneAnimation on this card's scale.
        ConfettiOverlay(visible = showConfetti) {
            showConfetti = false
            scope.launch { confettiDoneAnimation(cardScale) }
        }
    }
}

/** The timer button with the running task's elapsed time, and the complete button. */
@Composable
internal fun TaskActions(
    task: StudyTask,
    runningTaskId: String?,
    elapsedLabel: String?,
    onStartTimer: () -> Unit,
    onToggleComplete: () -> Unit,
) {
    // A null runningTaskId never equals a task id, so no row shows as running when no timer runs.
    val running = task.id == runningTaskId
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The elapsed label appears only on the running task, and only when the caller supplies a
        // label.
        if (running && elapsedLabel != null) {
            Text(elapsedLabel, Modifier.testTag(TestTags.taskElapsedLabel(task.id)), color = scSky, style = MaterialTheme.typography.labelMedium)
        }
        IconButton(onClick = onStartTimer, modifier = Modifier.testTag(TestTags.taskTimerButton(task.id))) {
            // The same button starts or stops the timer. Only the icon and its description change,
            // and the click always goes to onStartTimer.
            Icon(if (running) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (running) "停止计时" else "开始计时", tint = scSky)
        }
        IconButton(onClick = onToggleComplete, modifier = Modifier.testTag(TestTags.taskCompleteButton(task.id))) {
            // Icon, description and tint all follow completedToday: a jade check when done, a grey
            // empty circle when open.
            Icon(
                if (task.completedToday) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                contentDescription = if (task.completedToday) "已完成" else "完成",
                tint = if (task.completedToday) scJade else scInk3,
            )
        }
    }
}
