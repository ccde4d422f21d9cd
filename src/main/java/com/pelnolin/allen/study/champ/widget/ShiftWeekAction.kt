/*
 * Moves the widget's selected date by whole weeks when a week arrow is tapped, then redraws this
 * widget instance.
 */
package com.pelnolin.allen.study.champ.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState
import java.time.LocalDate

class ShiftWeekAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val offset = parameters[WeekOffsetParamKey] ?: return
        updateAppWidgetState(context, glanceId) { prefs ->
            val current = prefs[SelectedDateKey]
                ?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
                ?: LocalDate.now()
            // The starting date is the stored date, or today if that date is missing or fails to
            // parse. An offset of -1 moves back seven days and keeps the same weekday.
            prefs[SelectedDateKey] = current.plusDays(offset.toLong() * 7L).toString()
        }
        StudyChampCalendarWidget().update(context, glanceId)
    }
}
