package com.pelnolin.allen.study.champ.services

import android.content.Context
import androidx.glance.appwidget.updateAll
import com.pelnolin.allen.study.champ.db.LocalRepository
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.widget.StudyChampCalendarWidget
import com.pelnolin.allen.study.champ.widget.WidgetTaskSnapshotStore

/** Keeps the home-screen calendar widget in step with the app's tasks. */
object TaskWidgetManager {
    suspend fun updateTasks(context: Context, tasks: List<StudyTask>) {
        // Saves the snapshot first so the widget refresh below reads the new data.
        WidgetTaskSnapshotStore.save(context, tasks, LocalRepository(context).loadAllCompletions())
        StudyChampCalendarWidget().updateAll(context)
    }
}
