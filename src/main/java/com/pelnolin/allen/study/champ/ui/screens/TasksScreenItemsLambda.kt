package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel

/**
 * Bundles the five task lists and the shared state holders so they can be passed to a lazy list as
 * one function of LazyListScope.
 */
class TasksScreenItemsLambda(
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
) : Function1<LazyListScope, Unit> {
  /**
   * The fields are vals, so every run writes to the same state objects the caller reads.
   */
  override operator fun invoke(p1: LazyListScope) {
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
      listScope = p1
    )
  }
}
