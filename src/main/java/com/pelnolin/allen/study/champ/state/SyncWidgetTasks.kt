/*
 * Saves the given tasks with every stored completion into WidgetTaskSnapshotStore. Then it uses
 * Glance's updateAll to refresh every placed StudyChampCalendarWidget instance.
 */
package com.pelnolin.allen.study.champ.state

import androidx.glance.appwidget.updateAll

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.widget.StudyChampCalendarWidget
import com.pelnolin.allen.study.champ.widget.WidgetTaskSnapshotStore

internal suspend fun AppViewModel.syncWidgetTasks(snapshot: List<StudyTask>) {
  val allCompletions = localRepo.loadAllCompletions()
  WidgetTaskSnapshotStore.save(context, snapshot, allCompletions)
  StudyChampCalendarWidget().updateAll(context)
}
