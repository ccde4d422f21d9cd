package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
@Composable
fun EditTaskScreen(viewModel: AppViewModel) {
    // Return before any remember call, so no draft state is created while no task is being edited.
    val task = viewModel.editingTask ?: return
    // These remember calls have no key, so the drafts are seeded from the task only on first
    // composition; a later change of editingTask does not reset them.
    var title by remember { mutableStateOf(task.title) }
    // Kept as text so a partly typed or empty estimate can be held while editing.
    var est by remember { mutableStateOf(task.est.toString()) }
    var type by remember { mutableStateOf(task.type) }
    var subject by remember { mutableStateOf(task.subject) }
    var deadline by remember { mutableStateOf(task.deadline) }
    // Defaults give the habit and course fields a value even when the task has none.
    var freq by remember { mutableStateOf(task.freq ?: TaskFreq.DAILY) }
    var dow by remember { mutableStateOf(task.dow ?: emptySet<DayOfWeek>()) }
    var inst by remember { mutableStateOf(task.institution) }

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
            item { TitleField(title) { title = it } }
            item { EstimateField(est) { est = it } }
            item { TypeField(type) { type = it } }
            item { SubjectField(viewModel, subject) { subject = it } }
            // Hiding a field keeps its draft, so switching the type back restores it.
            if (type == TaskType.TODO) item { DeadlineField(deadline) { deadline = it } }
            if (type == TaskType.HABIT) item { FreqField(freq) { freq = it } }
            if (type == TaskType.COURSE) {
                item { InstitutionField(viewModel, inst) { inst = it } }
                item { DowField(dow) { dow = it } }
            }
            item { EditTaskFooter() }
        }
    }
}

@Composable
internal fun EditSection(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = scInk2, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        content()
    }
}
