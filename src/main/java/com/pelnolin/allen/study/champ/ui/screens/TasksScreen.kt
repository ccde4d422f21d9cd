package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.scInk
import com.pelnolin.allen.study.champ.ui.theme.scInk3
import com.pelnolin.allen.study.champ.ui.theme.scJade
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The selected date's tasks: timed ones on the timeline, the rest under 其他任务. Completed tasks
 * stay listed until hidden, and the type cards filter both sections.
 */
@Composable
fun TasksScreen(viewModel: AppViewModel) {
    val tick = rememberTick()
    val selectedType = remember { mutableStateOf<TaskType?>(null) }
    val showCompletedTasks = remember { mutableStateOf(true) }
    val detailTaskId = remember { mutableStateOf<String?>(null) }
    val dayTasks = viewModel.activeTasks(viewModel.selectedDate, selectedType.value)
    val completedTaskCount = dayTasks.count { it.completedToday }
    val (timedTasks, otherTasks) = dayTasks.filter { showCompletedTasks.value || !it.completedToday }.partition { it.startTime != null }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TasksScreenHeaderItem(viewModel, tick)(this) }
        item { AnimatedQuoteItem(viewModel)(this) }
        item { ProgressCardsItem(viewModel, selectedType)(this) }
        item { MonthCalendarItem(viewModel)(this) }
        item { CompletedTasksHeaderItem(completedTaskCount, showCompletedTasks) }
        items(timedTasks.size, TaskItemKey({ it.id }, timedTasks), TaskItemContentType(NullTaskContentType, timedTasks)) {
            TaskRowItem(timedTasks, viewModel, tick, detailTaskId)(this, it)
        }
        item { OtherTasksHeaderItem(completedTaskCount, timedTasks, showCompletedTasks) }
        items(otherTasks.size, TaskItemKey({ it.id }, otherTasks), TaskItemContentType(NullTaskContentType, otherTasks)) {
            TaskRowItem(otherTasks, viewModel, tick, detailTaskId)(this, it)
        }
        item { Spacer(Modifier.height(96.dp)) }
    }
    TaskDetailsDialog(viewModel, dayTasks, detailTaskId)
}

/** Wall-clock milliseconds, renewed every second while the caller is shown. */
@Composable
internal fun rememberTick(): MutableLongState {
    val tick = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(tick) {
        while (true) {
            delay(1000)
            tick.longValue = System.currentTimeMillis()
        }
    }
    return tick
}

@Composable
internal fun HeaderRow(viewModel: AppViewModel, tick: Long, onWeeklyClick: () -> Unit, onProfileClick: () -> Unit) {
    val now = Instant.ofEpochMilli(tick).atZone(ZoneId.systemDefault())
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                viewModel.dateLabel(LocalDate.now()) + " " + now.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.CHINA),
                color = scInk3,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(now.format(DateTimeFormatter.ofPattern("HH:mm")), color = scInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }
        TextButton(onClick = onWeeklyClick) { Text("本周") }
        TextButton(onClick = onProfileClick) { Text(viewModel.userName) }
    }
}

/** The daily idiom card; nothing shows until a quote is loaded. */
@Composable
internal fun AnimatedQuoteRow(viewModel: AppViewModel, onClick: () -> Unit) {
    val quote = viewModel.dailyQuote ?: return
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        AnimatedContent(targetState = quote, label = "quote") { q ->
            Column(Modifier.padding(16.dp)) {
                Text(q.title, color = scInk3, style = MaterialTheme.typography.labelMedium)
                Text(q.content, color = scInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                q.pinyin?.let { Text(it, color = scInk3, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

@Composable
internal fun TimelineSectionHeader(showCompleted: Boolean, completedTaskCount: Int, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("时间线", Modifier.weight(1f), color = scInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        TextButton(onClick = onToggle) { Text(if (showCompleted) "隐藏已完成" else "显示已完成 ($completedTaskCount)") }
    }
}

@Composable
internal fun ExpandableSectionHeader(title: String, expanded: Boolean, badgeCount: Int, onToggleClick: () -> Unit, isEmpty: Boolean) {
    // With an empty timeline above, the header needs no extra gap.
    Row(
        Modifier.fillMaxWidth().padding(top = if (isEmpty) 0.dp else 8.dp).clickable(onClick = onToggleClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = scInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (badgeCount > 0) {
            Text(
                "$badgeCount",
                Modifier.padding(start = 8.dp).background(scJade.copy(alpha = 0.15f), RoundedCornerShape(999.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
                color = scJade,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.weight(1f))
        Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = if (expanded) "收起" else "展开", tint = scInk3)
    }
}
