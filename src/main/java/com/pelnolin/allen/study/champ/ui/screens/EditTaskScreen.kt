/*
 * Shows the edit form for the view model's current editing task. Each task field is copied into
 * its own remembered state. The form sections in the lazy list edit those states, and the bottom
 * bar receives all of them along with the original task and the view model. The sections shown
 * depend on the selected type, so changing the type rebuilds the list with different fields.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.scInk2
import com.pelnolin.allen.study.champ.ui.theme.scPaperSoft
import java.time.DayOfWeek

// 编辑任务界面；没有正在编辑的任务时不显示任何内容
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditTaskScreen(viewModel: AppViewModel) {
    val task = viewModel.editingTask ?: return
    // remember has no key, so these states are filled once from the first task seen and are not
    // reset if editingTask later points to another task while this screen stays composed.
    val title = remember { mutableStateOf(task.title) }
    // The estimate is held as text so the field can hold partial or empty input.
    val est = remember { mutableStateOf(task.est.toString()) }
    val type = remember { mutableStateOf(task.type) }
    val subject = remember { mutableStateOf(task.subject) }
    val deadline = remember { mutableStateOf(task.deadline) }
    // A null frequency starts as DAILY and null days start as an empty set, so switching a task to
    // HABIT or COURSE opens with those defaults.
    val freq = remember { mutableStateOf(task.freq ?: TaskFreq.DAILY) }
    val dow = remember { mutableStateOf(task.dow ?: emptySet<DayOfWeek>()) }
    val inst = remember { mutableStateOf(task.institution) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle() },
                navigationIcon = { TopBarNavigationIcon(viewModel) },
                actions = { TopBarActions(viewModel, task) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = scPaperSoft),
            )
        },
        bottomBar = { EditTaskBottomBar(task, viewModel, title, est, type, subject, deadline, freq, dow, inst) },
        containerColor = scPaperSoft,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            item { TitleSection(title) { Text("输入任务名称") } }
            item { EstimateField(est) }
            item { TypeField(type) }
            item { SubjectField(viewModel, subject) }
            // Only one type-specific group shows at a time. Hidden fields keep their state, so
            // switching the type away and back restores what was entered.
            if (type.value == TaskType.TODO) item { DeadlineField(deadline) }
            if (type.value == TaskType.HABIT) item { FreqField(freq) }
            if (type.value == TaskType.COURSE) {
                item { InstitutionField(viewModel, inst) }
                item { DowField(dow) }
            }
            item { EditTaskFooter() }
        }
    }
}

/**
 * Shared wrapper that places a bold label 8dp above its section content.
 */
@Composable
internal fun EditSection(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = scInk2, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        content()
    }
}
