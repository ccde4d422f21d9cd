/*
 * Shows the Monday-to-Sunday week that holds viewModel.selectedDate. It builds the seven dates,
 * gathers every day's tasks into one list for the week summary item, and renders one lazy item per
 * day. Completions for all seven days are loaded again whenever the week's Monday changes.
 * WeeklyDayCard draws a single day: a date header, then each task as a TimelineTaskRow, with the
 * task id bound into the callbacks.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.scInk
import com.pelnolin.allen.study.champ.ui.theme.scInk3
import com.pelnolin.allen.study.champ.util.TaskCalendar
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** Monday to Sunday of the selected date's week, each day with its tasks. */
@Composable
fun WeeklyTasksScreen(viewModel: AppViewModel) {
    val tick = rememberTick()
    // with(DayOfWeek.MONDAY) stays inside the same Monday-based week. For example, Sunday
    // 2024-05-12 moves back to Monday 2024-05-06.
    val monday = viewModel.selectedDate.with(DayOfWeek.MONDAY)
    // Offsets 0 to 6, so days[0] is Monday and days[6] is Sunday.
    val days = (0L until 7L).map { monday.plusDays(it) }
    // A task that tasksForDate returns for several days appears once for each of those days here.
    val weekTasks = days.flatMap { viewModel.tasksForDate(it) }
    // Each card ticks and shows its own day, so every day's completions are loaded.
    LaunchedEffect(monday) { days.forEach(viewModel::loadCompletionsForDate) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BackToTasksIcon(viewModel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Text(MainTab.WEEKLY_TASKS.label, color = scInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            }
        }
        // WeekTasksItem receives the whole week's list and is invoked with this item's scope.
        item { WeekTasksItem(weekTasks)(this) }
        // Each item passes its index into the seven dates, so index 0 is Monday's card.
        items(days.size) { WeeklyDayItem(days, viewModel, tick)(this, it) }
    }
}

/**
 * Both tapping the card and the edit button call onEditTask, so on this screen a tap opens editing
 * rather than a separate detail view.
 */
@Composable
internal fun WeeklyDayCard(
    date: LocalDate,
    tasks: List<StudyTask>,
    runningTaskId: String?,
    elapsedLabel: String?,
    subjectColorFor: (String) -> Color,
    institutionColorFor: (String) -> Color,
    onToggleTimer: (String) -> Unit,
    onToggleTask: (String) -> Unit,
    onEditTask: (StudyTask) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The weekday name is the short Chinese form whatever the device locale is, appended after
        // TaskCalendar's date label.
        Text(
            TaskCalendar.dateLabel(date) + " " + date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.CHINA),
            color = scInk,
            fontWeight = FontWeight.Bold,
        )
        // The date header stays visible on an empty day, followed by a placeholder line.
        if (tasks.isEmpty()) Text("无任务", color = scInk3)
        // Each row's callbacks close over its own task, so the card-level callbacks receive the id
        // or the task without the rows needing to know them.
        tasks.forEach { task ->
            TimelineTaskRow(
                task, runningTaskId, elapsedLabel, subjectColorFor, institutionColorFor,
                onToggleTimer = { onToggleTimer(task.id) },
                onToggleTask = { onToggleTask(task.id) },
                onShowTaskDetail = { onEditTask(task) },
                onEditTask = { onEditTask(task) },
            )
        }
    }
}
