package com.pelnolin.allen.study.champ.widget

import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.action.ActionParameters

internal val WidgetBlue = Color(0xFF86B1EB)
internal val WidgetBlueLight = Color(0xFFF6F7FB)
internal val WidgetText = Color(0xFF1A2240)
internal val WidgetMuted = Color(0xFF8892A4)
internal val WidgetToday = Color(0xFF86B1EB)
internal val WidgetTodo = Color(0xFFDE845A)
internal val WidgetHabit = Color(0xFF8EC5A8)
internal val WidgetCourse = Color(0xFF86B1EB)
internal val WidgetCard = Color(0xFFFFFFFF)
internal val WidgetSuccess = Color(0xFF8EC5A8)

/**
 * Holds a LocalDate in ISO text form, which the actions parse back.
 */
internal val SelectedDateKey = stringPreferencesKey("selected_date")
internal val DateParamKey = ActionParameters.Key<String>("date")
internal val TaskIdParamKey = ActionParameters.Key<String>("task_id")
/**
 * Counted in weeks; ShiftWeekAction multiplies it by 7 days.
 */
internal val WeekOffsetParamKey = ActionParameters.Key<Int>("week_offset")
/**
 * Holds the id of the task being toggled. ToggleTaskAction clears it only while it still holds
 * that id.
 */
internal val AnimatingTaskIdKey = stringPreferencesKey("animating_task_id")
