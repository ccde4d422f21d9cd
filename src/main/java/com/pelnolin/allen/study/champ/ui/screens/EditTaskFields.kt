/*
 * Provides the pieces EditTaskScreen puts together: the top bar title, the back and delete icons,
 * the save bar and one field per task property. Each field takes a MutableState owned by the
 * caller and writes directly into it. Nothing is stored until SaveTaskBar receives all the draft
 * states together. The choice fields share ChoiceChips, a wrapping row of filter chips that
 * reports the option tapped. The deadline field converts between LocalDate and the date picker's
 * milliseconds at UTC midnight.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.scInk
import com.pelnolin.allen.study.champ.util.TaskCalendar
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale

// The task editor's top bar, fields and save bar; each field edits one draft state of EditTaskScreen.

@Composable
internal fun TopBarTitle() {
    Text("编辑任务", color = scInk, fontWeight = FontWeight.Bold)
}

@Composable
internal fun TopBarNavigationIcon(viewModel: AppViewModel) {
    BackToTasksIcon(viewModel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}

@Composable
internal fun TopBarActions(viewModel: AppViewModel, task: StudyTask) {
    DeleteTaskAction(viewModel, task) { Icon(Icons.Filled.Delete, contentDescription = "删除") }
}

@Composable
internal fun EditTaskBottomBar(
    task: StudyTask,
    viewModel: AppViewModel,
    title: MutableState<String>,
    est: MutableState<String>,
    type: MutableState<TaskType>,
    subject: MutableState<String>,
    deadline: MutableState<LocalDate?>,
    freq: MutableState<TaskFreq>,
    dow: MutableState<Set<DayOfWeek>>,
    inst: MutableState<String?>,
) {
    // The argument order must match SaveTaskBar's parameters. title, est and subject are all
    // MutableState<String>, so swapping two of them would still compile.
    SaveTaskBar(task, viewModel, title, est, type, subject, deadline, freq, dow, inst) { Text("保存") }
}

@Composable
internal fun EstimateField(est: MutableState<String>) {
    EditSection("预计时长 (分钟)") {
        // Every non-digit is dropped, so pasting "30 min" leaves "30". The value can still be
        // empty, and SaveTaskBar receives it as it stands.
        OutlinedTextField(
            value = est.value,
            onValueChange = { est.value = it.filter(Char::isDigit) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
}

@Composable
internal fun TypeField(type: MutableState<TaskType>) {
    // Chips cover every TaskType entry and use each entry's label.
    EditSection("任务类型") { ChoiceChips(TaskType.entries, type.value, { it.label }) { type.value = it } }
}

@Composable
internal fun SubjectField(viewModel: AppViewModel, subject: MutableState<String>) {
    // The stored subject is the label string itself. A subject that matches no label shows no chip
    // selected.
    EditSection("科目") { ChoiceChips(viewModel.subjects.map { it.label }, subject.value, { it }) { subject.value = it } }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DeadlineField(deadline: MutableState<LocalDate?>) {
    // picking uses plain remember, so an open picker closes if the activity is recreated.
    var picking by remember { mutableStateOf(false) }
    EditSection("截止日期") {
        // The button shows TaskCalendar.dateLabel for a set deadline and 无截止日期 for null.
        OutlinedButton(onClick = { picking = true }) { Text(deadline.value?.let(TaskCalendar::dateLabel) ?: "无截止日期") }
    }
    if (picking) {
        // The picker counts days in UTC milliseconds.
        val state = rememberDatePickerState(deadline.value?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
        // The picker opens at the deadline's UTC midnight in epoch milliseconds, with no selection
        // when the deadline is null. Confirming with nothing selected sets the deadline to null.
        // Dismissing by tapping outside or pressing back leaves it unchanged.
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    deadline.value = state.selectedDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    picking = false
                }) { Text("确定") }
            },
        ) { DatePicker(state) }
    }
}

@Composable
internal fun FreqField(freq: MutableState<TaskFreq>) {
    EditSection("频率") {
        // Each entry other than DAILY gets the 工作日 label.
        ChoiceChips(TaskFreq.entries, freq.value, { if (it == TaskFreq.DAILY) "每天" else "工作日" }) { freq.value = it }
    }
}

@Composable
internal fun InstitutionField(viewModel: AppViewModel, inst: MutableState<String?>) {
    // A null institution shows no chip selected. Tapping a chip always stores that chip's label.
    EditSection("机构") { ChoiceChips(viewModel.institutions.map { it.label }, inst.value, { it }) { inst.value = it } }
}

@Composable
internal fun LazyItemScope.DowField(dow: MutableState<Set<DayOfWeek>>) {
    // The work is handed to DayOfWeekItem, built on the same draft set and invoked inside this
    // LazyItemScope.
    with(DayOfWeekItem(dow)) { invoke() }
}

@Composable
internal fun EditTaskFooter() {
    Spacer(Modifier.height(24.dp))
}

@Composable
internal fun DayOfWeekChipLabel(day: DayOfWeek) {
    // Locale.CHINA short names give labels such as 周一, whatever the device language.
    Text(day.getDisplayName(TextStyle.SHORT, Locale.CHINA))
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChoiceChips(options: List<T>, selected: T?, label: (T) -> String, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        // Selection is decided by equality with selected, so duplicate options would all show as
        // selected.
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}
