/*
 * Fills a lazy list with task rows from five groups in a fixed order and ties their callbacks to
 * shared state. TasksScreenItems holds every input and is itself a function of LazyListScope, so
 * it can be passed where list content is expected. Invoking it forwards the inputs to
 * tasksScreenItems. A tap on a row writes the selected task and sets the details flag. The action
 * callback may set the confetti flag and then asks the view model to toggle the task.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel

class TasksScreenItems(
  val upcoming: List<StudyTask>,
  val overdue: List<StudyTask>,
  val today: List<StudyTask>,
  val done: List<StudyTask>,
  val archived: List<StudyTask>,
  val viewModel: AppViewModel,
  val tick: MutableLongState,
  val selectedTask: MutableState<StudyTask?>,
  val count: Int,
  val showDetails: MutableState<Boolean>,
  val showConfetti: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
  override operator fun invoke(listScope: LazyListScope) {
    tasksScreenItems(
      upcoming = upcoming,
      overdue = overdue,
      today = today,
      done = done,
      archived = archived,
      viewModel = viewModel,
      tick = tick,
      selectedTask = selectedTask,
      count = count,
      showDetails = showDetails,
      showConfetti = showConfetti,
      listScope = listScope
    )
  }
}

/**
 * One row per task, overdue first, then today, upcoming, done and archived. A tap selects the task
 * and shows its details; completing an open task raises the confetti flag.
 */
internal fun tasksScreenItems(
  upcoming: List<StudyTask>,
  overdue: List<StudyTask>,
  today: List<StudyTask>,
  done: List<StudyTask>,
  archived: List<StudyTask>,
  viewModel: AppViewModel,
  tick: MutableLongState,
  selectedTask: MutableState<StudyTask?>,
  count: Int,
  showDetails: MutableState<Boolean>,
  showConfetti: MutableState<Boolean>,
  listScope: LazyListScope,
) {
  // All five groups share one key space, so each task id must appear in only one list.
  listOf(overdue, today, upcoming, done, archived).forEach { list ->
    listScope.items(list, key = { it.id }) { task ->
      Row(Modifier.fillMaxWidth().clickable { selectedTask.value = task; showDetails.value = true }, verticalAlignment = Alignment.CenterVertically) {
        Text(task.title, Modifier.weight(1f))
        TaskActionsItem(task, viewModel, tick)({
          // completedToday is read before toggleTask runs, so confetti shows only when an open
          // task is being completed, not when one is unchecked.
          if (!task.completedToday) showConfetti.value = true
          viewModel.toggleTask(task.id)
        })
      }
    }
  }
}
