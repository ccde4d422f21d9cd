package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.scAccent
import com.pelnolin.allen.study.champ.ui.theme.scInk
import com.pelnolin.allen.study.champ.ui.theme.scNavy
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun CalendarScreen(viewModel: AppViewModel) {
    val month = viewModel.monthMatrix()
    // Locale.CHINA makes the month name match the Chinese labels.
    val currentMonth = viewModel.selectedDate.month.getDisplayName(TextStyle.FULL, Locale.CHINA)
    val list = viewModel.tasksForDate(viewModel.selectedDate)
    LazyColumn(modifier = Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            Spacer(Modifier.height(12.dp))
            val headerTitle = currentMonth + " · 学习日历"
            Text(headerTitle, color = scInk, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        item {
            SCCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Labels run Monday to Sunday, so each week row from monthMatrix must list
                        // its days in the same order for the columns to line up.
                        Text("周一") ; Text("周二"); Text("周三"); Text("周四"); Text("周五"); Text("周六"); Text("周日")
                    }
                    month.forEach { week ->
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            week.forEach { day ->
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    if (day == null) {
                                        // A null day still takes a 38dp box, so SpaceBetween
                                        // spaces every row alike and the columns stay aligned.
                                        Box(modifier = Modifier.size(38.dp))
                                    } else {
                                        val selected = day == viewModel.selectedDate
                                        // This runs one lookup per day cell on every recomposition
                                        // of the grid.
                                        val hasTask = viewModel.tasksForDate(day).isNotEmpty()
                                        Column(
                                            modifier = Modifier
                                                .size(38.dp)
                                                .clip(RoundedCornerShape(21.dp))
                                                .background(if (selected) scAccent else scNavy.copy(alpha = 0.06f))
                                                .clickable { viewModel.updateSelectedDate(day) },
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                            verticalArrangement = Arrangement.Center
                                        ) {
                                            Text(day.dayOfMonth.toString(), color = if (selected) Color.White else scInk, fontSize = 12.sp)
                                            Spacer(Modifier.height(2.dp))
                                            // The dot is always drawn and is only made transparent
                                            // when there are no tasks, so day numbers sit at the
                                            // same height in every cell. On a selected day it
                                            // turns white because an accent dot would vanish on
                                            // the accent background.
                                            Box(modifier = Modifier.size(5.dp).clip(RoundedCornerShape(999.dp)).background(if (hasTask) (if (selected) Color.White else scAccent) else Color.Transparent))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        item {
            SCSectionHeader(title = "${viewModel.selectedDate} 任务", actionText = "+ 新建") { viewModel.showAddTask = true }
        }
        // Task ids must be unique within the list, because duplicate keys make LazyColumn throw.
        items(list, key = { it.id }) { task ->
            val linked = viewModel.books.find { it.id == task.bookId }
            SCRow(
                circler = { androidx.compose.material3.Text("#") },
                title = linked?.name ?: "(已删除书籍)",
                subtitle = "第 ${task.targetStart} · 第 ${task.targetEnd} 页 · ${if (task.done) "已完成" else "待完成"}",
                badge = "详情",
                onClick = { viewModel.selectedTask = task; viewModel.showTaskDetail = true }
            )
        }
        item { Spacer(Modifier.height(16.dp)) }
    }
}
