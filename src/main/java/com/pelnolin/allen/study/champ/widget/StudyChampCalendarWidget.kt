/*
 * Renders a home-screen calendar widget with Glance: a seven-day strip for the selected date's
 * week and, below it, that day's unfinished tasks. The selected date and the id of a highlighted
 * task are kept in the widget's Preferences state. SelectDateAction, ShiftWeekAction and
 * ToggleTaskAction write that state, and each recomposition reads it back. Taps on a day, an arrow
 * area or a task circle run those callbacks with parameters built here, while taps on a task row
 * or the empty card open MainActivity on the selected date. Tasks come from
 * WidgetTaskSnapshotStore, and the ids completed on each date are filtered out.
 */
package com.pelnolin.allen.study.champ.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.pelnolin.allen.study.champ.MainActivity
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.util.TaskCalendar
import java.time.LocalDate
import java.util.Locale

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
 * The selected date is kept as the string LocalDate.toString produces and is read back with
 * LocalDate.parse.
 */
internal val SelectedDateKey = stringPreferencesKey("selected_date")
/**
 * Action parameter keys shared with the callbacks. The date travels as a LocalDate string and the
 * week offset as a signed count of weeks.
 */
internal val DateParamKey = ActionParameters.Key<String>("date")
internal val TaskIdParamKey = ActionParameters.Key<String>("task_id")
internal val WeekOffsetParamKey = ActionParameters.Key<Int>("week_offset")
/**
 * Id of the task whose row is highlighted while ToggleTaskAction waits. It is absent when nothing
 * is animating.
 */
internal val AnimatingTaskIdKey = stringPreferencesKey("animating_task_id")

class StudyChampCalendarWidget : GlanceAppWidget() {

    // Gives each widget instance its own Preferences store; currentState reads it here and
    // updateAppWidgetState writes it in the callbacks.
    override val stateDefinition = PreferencesGlanceStateDefinition

    // The content recomposes after a callback calls update for this glanceId, so tasks and state
    // are reloaded after each tap.
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            CalendarWidgetContent(context)
        }
    }

    @Composable
    private fun CalendarWidgetContent(context: Context) {
        // today is read once per composition and serves both as the fallback selection and for the
        // today highlight.
        val today = LocalDate.now()
        val prefs = currentState<Preferences>()
        // A missing or unparseable stored date falls back to today, so a fresh widget shows the
        // current week.
        val selectedDate = prefs[SelectedDateKey]?.runCatching { LocalDate.parse(this) }?.getOrNull() ?: today
        val animatingTaskId = prefs[AnimatingTaskIdKey]
        val weekDates = currentWeekDates(selectedDate)
        val tasks = WidgetTaskSnapshotStore.loadTasks(context)
        val completedTaskIds = WidgetTaskSnapshotStore.loadCompletedTaskIds(context, selectedDate)
        // Only tasks not yet completed on the selected date are listed, and only the first twelve
        // of them.
        val dayTasks = TaskCalendar.tasksForDate(tasks, selectedDate)
            .filterNot { completedTaskIds.contains(it.id) }
            .take(12)

        // The header is the first item of the lazy list, so it scrolls together with the task
        // rows.
        LazyColumn(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(WidgetBlueLight)
                .cornerRadius(28.dp)
                .padding(14.dp)
        ) {
            item {
                // The header row has a left tap area, seven day columns that share the width
                // equally through defaultWeight, and a right tap area.
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping this area moves the selection back one week through ShiftWeekAction.
                    Box(
                        modifier = GlanceModifier
                            .width(42.dp)
                            .height(32.dp)
                            .cornerRadius(10.dp)
                            .clickable(shiftWeekAction(-1)),
                        contentAlignment = Alignment.Center
                    ) {}
                    weekDates.forEach { date ->
                        val isToday = date == today
                        val isSelected = date == selectedDate
                        // Completion is loaded for each visible day, so each day's dots leave out
                        // tasks finished on that day, not only those finished on the selected
                        // date.
                        val dayCompleted = WidgetTaskSnapshotStore.loadCompletedTaskIds(context, date)
                        // This per-day list is separate from the outer dayTasks that feeds the
                        // task rows below.
                        val dayTasks = TaskCalendar.tasksForDate(tasks, date).filterNot { dayCompleted.contains(it.id) }
                        val typeDots = dayTasks.map { it.type }.distinct().take(3)
                        // Tapping a day makes it the selected date, which also recomputes the
                        // strip from that date's week.
                        Column(
                            modifier = GlanceModifier
                                .defaultWeight()
                                .padding(vertical = 2.dp)
                                .clickable(selectDateAction(date)),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Narrow weekday label in the China locale. The selected day uses the
                            // accent color and bold weight.
                            Text(
                                text = date.dayOfWeek.getDisplayName(java.time.format.TextStyle.NARROW, Locale.CHINA),
                                style = TextStyle(
                                    color = ColorProvider(if (isSelected) WidgetBlue else WidgetMuted),
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                )
                            )
                            Spacer(modifier = GlanceModifier.height(4.dp))
                            Row(
                                modifier = GlanceModifier
                                    .cornerRadius(14.dp)
                                    .background(
                                        when {
                                            // Selection wins: a selected today gets the full fill,
                                            // and an unselected today gets a faint tint.
                                            isSelected -> WidgetToday
                                            isToday -> WidgetBlue.copy(alpha = 0.16f)
                                            else -> Color.Transparent
                                        }
                                    )
                                    .padding(horizontal = 6.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "${date.dayOfMonth}",
                                    style = TextStyle(
                                        color = ColorProvider(if (isSelected) Color.White else WidgetText),
                                        fontWeight = if (isSelected || isToday) FontWeight.Bold else FontWeight.Medium
                                    )
                                )
                                // The spacer and the dot column are left out on days with no
                                // remaining tasks.
                                if (typeDots.isNotEmpty()) {
                                    Spacer(modifier = GlanceModifier.width(4.dp))
                                    Column(
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        typeDots.forEach { type ->
                                            Box(
                                                modifier = GlanceModifier
                                                    .padding(vertical = 1.dp)
                                                    .size(4.dp)
                                                    .cornerRadius(2.dp)
                                                    .background(typeColor(type))
                                            ) {}
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Matches the left area but moves forward one week.
                    Box(
                        modifier = GlanceModifier
                            .width(42.dp)
                            .height(32.dp)
                            .cornerRadius(10.dp)
                            .clickable(shiftWeekAction(1)),
                        contentAlignment = Alignment.Center
                    ) {}
                }
            }
            item {
                Spacer(modifier = GlanceModifier.height(8.dp))
            }
            // When the selected date has no remaining tasks, a single card is shown, and tapping
            // it opens the app on that date.
            if (dayTasks.isEmpty()) {
                item {
                    Column(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .cornerRadius(20.dp)
                            .background(WidgetCard)
                            .padding(horizontal = 10.dp, vertical = 12.dp)
                            .clickable(openAppIntent(context, selectedDate)),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {}
                }
            } else {
                // Each task is its own lazy item, with a spacer item between rows but none after
                // the last row.
                dayTasks.forEachIndexed { index, task ->
                    item {
                        // True only for the task that ToggleTaskAction is toggling. That row is
                        // tinted, and its circle grows from 22 to 26 dp with the radius kept at
                        // half the size.
                        val isAnimating = animatingTaskId == task.id
                        Row(
                            modifier = GlanceModifier
                                .fillMaxWidth()
                                .cornerRadius(18.dp)
                                .background(if (isAnimating) WidgetSuccess.copy(alpha = 0.14f) else WidgetCard)
                                .padding(horizontal = 10.dp, vertical = 8.dp)
                                .clickable(openAppIntent(context, selectedDate)),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = GlanceModifier
                                    .size(10.dp)
                                    .cornerRadius(5.dp)
                                    .background(typeColor(task.type))
                            ) {}
                            Spacer(modifier = GlanceModifier.width(8.dp))
                            // defaultWeight gives the title the remaining width, so the circle
                            // stays at the right edge; titles are cut to one line.
                            Column(modifier = GlanceModifier.defaultWeight()) {
                                Text(
                                    text = buildTaskTitle(task),
                                    style = TextStyle(
                                        color = ColorProvider(if (isAnimating) WidgetSuccess else WidgetText),
                                        fontWeight = FontWeight.Medium
                                    ),
                                    maxLines = 1
                                )
                            }
                            Spacer(modifier = GlanceModifier.width(8.dp))
                            Box(
                                modifier = GlanceModifier
                                    .size(if (isAnimating) 26.dp else 22.dp)
                                    .cornerRadius(if (isAnimating) 13.dp else 11.dp)
                                    .background(
                                        if (isAnimating || task.completedToday) {
                                            typeColor(task.type)
                                        } else {
                                            WidgetMuted
                                        }
                                    )
                                    .clickable(
                                        toggleTaskAction(task.id, selectedDate)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {}
                        }
                    }
                    if (index != dayTasks.lastIndex) {
                        item {
                            Spacer(modifier = GlanceModifier.height(5.dp))
                        }
                    }
                }
            }
        }
    }

    // The when covers every TaskType, so a new type won't compile until it gets a color here.
    private fun typeColor(type: TaskType): Color {
        return when (type) {
            TaskType.TODO -> WidgetTodo
            TaskType.HABIT -> WidgetHabit
            TaskType.COURSE -> WidgetCourse
        }
    }

    // Weeks start on Sunday.
    private fun currentWeekDates(anchor: LocalDate): List<LocalDate> {
        // dayOfWeek.value runs from Monday 1 to Sunday 7, so value % 7 counts the days since
        // Sunday. A Wednesday anchor (3) steps back three days, and a Sunday anchor (7 % 7 = 0)
        // stays where it is.
        val weekStart = anchor.minusDays((anchor.dayOfWeek.value % 7).toLong())
        // The seven dates from that Sunday through the following Saturday.
        return (0..6).map { weekStart.plusDays(it.toLong()) }
    }

    private fun buildTaskTitle(task: StudyTask): String {
        // Takes the first five characters of the start time's string form, so a value that prints
        // as "09:30:00" gives "09:30". A task with no start time shows its bare title.
        val timePrefix = task.startTime?.toString()?.take(5)
        return if (timePrefix != null) "$timePrefix  ${task.title}" else task.title
    }

    // Each builder below packs its arguments under the keys declared at the top, and the matching
    // callback reads them back.
    private fun selectDateAction(date: LocalDate): Action {
        return actionRunCallback<SelectDateAction>(
            actionParametersOf(DateParamKey to date.toString())
        )
    }

    // The selected date is sent along, so the toggle applies to the day being viewed, which is not
    // necessarily today.
    private fun toggleTaskAction(taskId: String, date: LocalDate): Action {
        return actionRunCallback<ToggleTaskAction>(
            actionParametersOf(
                TaskIdParamKey to taskId,
                DateParamKey to date.toString()
            )
        )
    }

    private fun shiftWeekAction(weekOffset: Int): Action {
        return actionRunCallback<ShiftWeekAction>(
            actionParametersOf(WeekOffsetParamKey to weekOffset)
        )
    }

    private fun openAppIntent(context: Context, date: LocalDate): Action {
        // Starting an activity from a widget context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP
        // finishes any activities above an existing MainActivity in that task.
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("extra_target_tab", "TASKS")
            putExtra("extra_selected_date", date.toString())
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The data URI also carries the date string as its last path segment.
            data = Uri.parse("studychamp://calendar/$date")
        }
        return actionStartActivity(intent)
    }
}
