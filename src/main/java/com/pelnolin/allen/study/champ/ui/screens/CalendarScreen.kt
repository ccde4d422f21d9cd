/*
 * Renders a scrollable study-calendar page for the view model's selected date: a month header, a
 * month calendar card, then that date's tasks. Tapping a task stores its id, and the same list and
 * id are handed to a details dialog drawn after the column.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.scInk
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun CalendarScreen(viewModel: AppViewModel) {
    // Full month name in Chinese form, so a March date gives "三月" for the header.
    val currentMonth = viewModel.selectedDate.month.getDisplayName(TextStyle.FULL, Locale.CHINA)
    val list = viewModel.tasksForDate(viewModel.selectedDate)
    // Id of the task whose details are requested; remember keeps it across recompositions and null
    // means none chosen.
    val detailTaskId = remember { mutableStateOf<String?>(null) }
    LazyColumn(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            Spacer(Modifier.height(12.dp))
            val headerTitle = currentMonth + " · 学习日历"
            Text(headerTitle, color = scInk, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        item { MonthCalendarCard(viewModel) }
        item {
            Text("${viewModel.selectedDate} 任务", color = scInk, fontWeight = FontWeight.Bold)
        }
        // Keys come from task ids, so ids must be unique within the list or the lazy column
        // rejects duplicate keys.
        items(list, key = { it.id }) { task ->
            ListItem(
                leadingContent = { androidx.compose.material3.Text("#") },
                headlineContent = { Text(task.title) },
                supportingContent = { Text("${task.subject} · ${task.est} 分钟 · ${if (task.completedToday) "已完成" else "待完成"}") },
                trailingContent = { Text("详情") },
                modifier = Modifier.clickable { detailTaskId.value = task.id }
            )
        }
        item { Spacer(Modifier.height(16.dp)) }
    }
    // Receives the same list used for the rows, so the stored id is looked up among this date's
    // tasks.
    TaskDetailsDialog(viewModel, list, detailTaskId)
}
