/*
 * Handles a tap on a day in the widget's week strip by storing that date string as the widget's
 * selected date and then redrawing this widget instance.
 */
package com.pelnolin.allen.study.champ.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState

class SelectDateAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        // A tap that carries no date parameter is ignored.
        val date = parameters[DateParamKey] ?: return
        updateAppWidgetState(context, glanceId) { prefs ->
            prefs[SelectedDateKey] = date
        }
        StudyChampCalendarWidget().update(context, glanceId)
    }
}
