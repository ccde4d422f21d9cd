/*
 * Registers the calendar widget, so the system's app-widget broadcasts render
 * StudyChampCalendarWidget.
 */
package com.pelnolin.allen.study.champ.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class StudyChampCalendarWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = StudyChampCalendarWidget()
}
