package com.pelnolin.allen.study.champ.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.pelnolin.allen.study.champ.MainActivity
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.services.TaskWidgetManager
import com.pelnolin.allen.study.champ.state.context
import com.pelnolin.allen.study.champ.state.db
import com.pelnolin.allen.study.champ.state.freshDatabase
import com.pelnolin.allen.study.champ.state.settle
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The widget as a launcher hosts it: a widget id bound to the receiver, the app's update, and the
 * views that the Glance session sends back, laid out and read.
 */
@RunWith(RobolectricTestRunner::class)
class StudyChampCalendarWidgetTest {
    private val today = LocalDate.now()
    private val tomorrow = today.plusDays(1)
    // Glance keeps sessions and widget state per id for the whole process: a new id per test.
    private val widgetId = ++lastWidgetId
    private val host = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun setUp() {
        freshDatabase()
        // Glance runs each widget session as WorkManager work: a fresh WorkManager per test.
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        // Re-applied onto the old views, the list's adapter is only set inside a real AppWidgetHostView.
        host.setAlwaysRecreateViewsDuringUpdate(true)
        host.addBoundWidget(widgetId, AppWidgetProviderInfo().apply {
            provider = ComponentName(context, StudyChampCalendarWidgetReceiver::class.java)
        })
        db { setTaskCompleted("t3", today, true) }
        val tasks = listOf(
            StudyTask(id = "t1", type = TaskType.TODO, title = "背单词", subject = "英语", est = 20),
            StudyTask(id = "t2", type = TaskType.TODO, title = "数学作业", subject = "数学", est = 30, deadline = tomorrow),
            StudyTask(id = "t3", type = TaskType.HABIT, title = "跑步", subject = "体育", est = 15),
        )
        runBlocking(Dispatchers.IO) { TaskWidgetManager.updateTasks(context, tasks) }
    }

    /** The hosted widget, laid out as the launcher does, so that its list has its rows. */
    private fun hosted(): View = host.getViewFor(widgetId).apply {
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(3000, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 3000)
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View) = views(view).mapNotNull { (it as? TextView)?.text?.toString() }

    /** Runs the session (its frames follow the main looper's clock) until the rows under the 7-day strip are [titles]. */
    private fun awaitTasks(vararg titles: String) = settle {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        host.getViewFor(widgetId) != null && texts(hosted()).drop(14) == titles.toList()
    }

    /** Runs an action off the main thread, as a widget click does, while the session redraws. */
    private fun act(callback: ActionCallback, vararg params: ActionParameters.Pair<*>) {
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(widgetId)
        val action = CoroutineScope(Dispatchers.IO).async { callback.onAction(context, glanceId, actionParametersOf(*params)) }
        settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); action.isCompleted }
        runBlocking { action.await() }
    }

    @Test
    fun showsTheWeekFromSundayAndTodaysOpenTasksAfterTheAppSavesThem() {
        awaitTasks("数学作业", "背单词")
        val sunday = today.minusDays((today.dayOfWeek.value % 7).toLong())
        assertEquals(listOf("日", "${sunday.dayOfMonth}"), texts(hosted()).take(2))
    }

    @Test
    fun selectingADayShowsThatDaysTasksAndTheArrowsMoveByAWeek() {
        awaitTasks("数学作业", "背单词")
        // The habit done today is open again tomorrow; the todo is due tomorrow and gone a week on.
        act(SelectDateAction(), DateParamKey to tomorrow.toString())
        awaitTasks("数学作业", "跑步")
        act(ShiftWeekAction(), WeekOffsetParamKey to 1)
        awaitTasks("跑步")
    }

    @Test
    fun aTickTakesTheTaskOffTheOpenList() {
        awaitTasks("数学作业", "背单词")
        act(ToggleTaskAction(), TaskIdParamKey to "t1", DateParamKey to today.toString())
        awaitTasks("数学作业")
    }

    @Test
    fun aRowTapOpensTheAppOnThatDate() {
        act(SelectDateAction(), DateParamKey to tomorrow.toString())
        awaitTasks("数学作业", "跑步")
        views(hosted()).first { it.hasOnClickListeners() && texts(it) == listOf("数学作业") }.performClick()
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(ComponentName(context, MainActivity::class.java), started.component)
        assertEquals(MainTab.TASKS.name, started.getStringExtra(MainActivity.EXTRA_TARGET_TAB))
        assertEquals(tomorrow.toString(), started.getStringExtra(MainActivity.EXTRA_SELECTED_DATE))
    }

    companion object {
        private var lastWidgetId = 0
    }
}
