/*
 * Toggles a task's completion from its circle and shows a brief highlight first. It marks the task
 * as animating, redraws, waits, flips completion in WidgetTaskSnapshotStore for the passed date,
 * then clears the mark and redraws.
 */
package com.pelnolin.allen.study.champ.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState
import java.time.LocalDate
import kotlinx.coroutines.delay

class ToggleTaskAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val id = parameters[TaskIdParamKey] ?: return
        updateAppWidgetState(context, glanceId) { prefs ->
            prefs[AnimatingTaskIdKey] = id
        }
        StudyChampCalendarWidget().update(context, glanceId)
        // Keep the task marked as animating briefly before toggling it.
        delay(360)

        // An absent date falls back to today, while a present date that fails to parse makes
        // LocalDate.parse throw.
        val selectedDate = parameters[DateParamKey]
            ?.let(LocalDate::parse)
            ?: LocalDate.now()
        WidgetTaskSnapshotStore.toggleCompleted(context, id, selectedDate)

        updateAppWidgetState(context, glanceId) { prefs ->
            if (prefs[AnimatingTaskIdKey] == id) prefs.remove(AnimatingTaskIdKey)
        }
        StudyChampCalendarWidget().update(context, glanceId)
    }
}
