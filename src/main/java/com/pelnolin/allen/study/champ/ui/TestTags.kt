/*
 * Builds the string tags that UI tests use to find nodes. Constants name single controls, and the
 * functions append a task id or date so each card, button or day gets its own tag.
 */
package com.pelnolin.allen.study.champ.ui

object TestTags {
    const val FAB_ADD_TASK = "fab_add_task"
    const val QUICK_ADD_INPUT = "quick_add_input"
    const val QUICK_ADD_SUBMIT = "quick_add_submit"
    const val MEDIA_RECOGNIZING_CANCEL = "media_recognizing_cancel"
    const val CHECK_IN_BUTTON = "check_in_button"
    const val PROFILE_POINTS_VALUE = "profile_points_value"

    fun taskCard(id: String): String = "task_card_$id"
    fun taskTimerButton(id: String): String = "task_timer_$id"
    fun taskCompleteButton(id: String): String = "task_complete_$id"
    fun taskElapsedLabel(id: String): String = "task_elapsed_$id"
    fun calendarDay(date: String): String = "calendar_day_$date"
}
