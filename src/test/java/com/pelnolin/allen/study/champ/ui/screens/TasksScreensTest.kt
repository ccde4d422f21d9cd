package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.pelnolin.allen.study.champ.MainActivity
import com.pelnolin.allen.study.champ.db.AppDatabase
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.TestTags
import com.pelnolin.allen.study.champ.state.activityViewModel
import com.pelnolin.allen.study.champ.state.busy
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Tasks tab, task details, the editor, the weekly view and the calendar tab over the seeded tasks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class TasksScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The getter reads through the current activity each time it is used.
     */
    private val vm: AppViewModel
        get() = rule.activity.activityViewModel

    @Before
    fun waitForSeededTasks() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("完成数学练习题").fetchSemanticsNodes().isNotEmpty() }
    }

    @After
    fun closeDatabase() {
        // Waiting first means the reset does not happen while the view model still has work
        // running.
        rule.waitUntil(10_000) { !vm.busy }
        AppDatabase.resetInstanceForTesting()
    }

    /**
     * Gives the node's top edge in root coordinates; unclipped bounds let nodes that are partly
     * off screen still be compared.
     */
    private fun top(tag: String) = rule.onNodeWithTag(tag).getUnclippedBoundsInRoot().top

    private fun openEditor(taskId: String) {
        // Every card has an edit button, so the ancestor match picks the one on this task's card.
        rule.onNode(hasContentDescription("编辑") and hasAnyAncestor(hasTestTag(TestTags.taskCard(taskId)))).performClick()
        rule.waitForIdle()
        // The editor is itself a tab, so opening it switches the selected tab to EDIT_TASK.
        assertEquals(MainTab.EDIT_TASK, vm.selectedTab)
    }

    @Test
    fun tasksTabListsTodaysTasksBySection() {
        // Timed tasks sit on the timeline, above 其他任务; the todo due tomorrow shows today too.
        val otherHeader = rule.onNodeWithText("其他任务").getUnclippedBoundsInRoot().top
        // A smaller top value means the card sits higher on screen.
        assertTrue(top(TestTags.taskCard("habit-english-1")) < top(TestTags.taskCard("course-english-1")))
        assertTrue(top(TestTags.taskCard("course-english-1")) < otherHeader)
        assertTrue(otherHeader < top(TestTags.taskCard("todo-math-1")))
        assertTrue(otherHeader < top(TestTags.taskCard("todo-chinese-1")))
    }

    @Test
    fun tickMarksTaskDoneAndAddsTenPoints() {
        rule.onNodeWithTag(TestTags.taskCompleteButton("todo-math-1")).performClick()
        rule.waitForIdle()
        // Once ticked, the button's content description changes to 已完成.
        rule.onNodeWithTag(TestTags.taskCompleteButton("todo-math-1")).assertContentDescriptionEquals("已完成")
        // Both balances start from 0, so one completed task leaves each of them at 10.
        assertEquals(10, vm.points)
        assertEquals(10, vm.totalPoints)
    }

    @Test
    fun timerRunsOnTask() {
        rule.onNodeWithTag(TestTags.taskTimerButton("habit-english-1")).performClick()
        rule.waitForIdle()
        assertEquals("habit-english-1", vm.runningTaskId)
        // The label is looked up in the unmerged tree, where tags on children that have been
        // merged into the card stay visible.
        rule.onNodeWithTag(TestTags.taskElapsedLabel("habit-english-1"), useUnmergedTree = true).assertExists()
        rule.onNodeWithTag(TestTags.taskTimerButton("habit-english-1")).assertContentDescriptionEquals("停止计时")
    }

    @Test
    fun taskOpensInDetails() {
        rule.onNodeWithTag(TestTags.taskCard("course-english-1")).performClick()
        rule.waitForIdle()
        // The pager covers the day's four tasks sorted by start time; the course is the second.
        rule.onNodeWithText("2/4 · 课程").assertExists()
        // The details page shows the course's 45-minute estimate and its not-yet-done status.
        rule.onNodeWithText("45 分钟").assertExists()
        rule.onNodeWithText("待完成").assertExists()
    }

    @Test
    fun editorSavesTask() {
        openEditor("todo-math-1")
        rule.onNode(hasSetTextAction() and hasText("完成数学练习题")).performTextReplacement("完成数学作业")
        // The estimate field is found by its current value, 30.
        rule.onNode(hasSetTextAction() and hasText("30")).performTextReplacement("40")
        rule.onNodeWithText("保存").performClick()
        rule.waitForIdle()
        val saved = vm.tasks.first { it.id == "todo-math-1" }
        // Comparing as a pair checks the new title and the new estimate in a single assertion.
        assertEquals("完成数学作业" to 40, saved.title to saved.est)
        assertEquals(MainTab.TASKS, vm.selectedTab)
        rule.onNodeWithText("完成数学作业").assertExists()
    }

    @Test
    fun editorDeletesTask() {
        openEditor("todo-chinese-1")
        rule.onNodeWithContentDescription("删除").performClick()
        rule.waitForIdle()
        assertNull(vm.tasks.firstOrNull { it.id == "todo-chinese-1" })
        assertEquals(MainTab.TASKS, vm.selectedTab)
        rule.onNodeWithTag(TestTags.taskCard("todo-chinese-1")).assertDoesNotExist()
    }

    @Test
    fun backLeavesEditorWithoutSaving() {
        openEditor("todo-math-1")
        rule.onNode(hasSetTextAction() and hasText("完成数学练习题")).performTextReplacement("草稿")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForIdle()
        assertEquals(MainTab.TASKS, vm.selectedTab)
        // Leaving with back keeps the stored title unchanged even though the field had been
        // edited.
        assertEquals("完成数学练习题", vm.tasks.first { it.id == "todo-math-1" }.title)
    }

    @Test
    fun weeklyViewShowsTasksByDay() {
        rule.onNodeWithText("本周").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("本周任务").assertExists()
        // The daily habit shows on all seven days, the course on its one weekday.
        rule.onAllNodesWithText("每日英语口语练习").assertCountEquals(7)
        rule.onAllNodesWithText("英语听力练习").assertCountEquals(1)
        // A tick on another day's card completes the habit on that day, not on the selected one.
        val today = LocalDate.now()
        // This is the day after today in a Monday-first week, except that Sunday maps to that
        // week's Monday. For example, on a Wednesday (value 3) it gives Monday + 3 = Thursday, and
        // it is never today.
        val other = today.with(java.time.DayOfWeek.MONDAY).plusDays((today.dayOfWeek.value % 7).toLong())
        // The same index, dayOfWeek % 7, picks the habit's card for that day: on a Wednesday,
        // index 3 is the fourth card, which is Thursday.
        rule.onAllNodesWithTag(TestTags.taskCompleteButton("habit-english-1"))[today.dayOfWeek.value % 7].performClick()
        rule.waitForIdle()
        assertTrue(vm.tasksForDate(other).first { it.id == "habit-english-1" }.completedToday)
        assertFalse(vm.tasksForDate(today).first { it.id == "habit-english-1" }.completedToday)
    }

    @Test
    fun calendarTabShowsTappedDaysTasks() {
        rule.onNodeWithText("日历").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("英语听力练习").assertExists()
        // A neighbouring day of the same month: the course is held on today's weekday only.
        val today = LocalDate.now()
        // On the 1st of the month this picks the 2nd, and on any other day it picks yesterday.
        val day = if (today.dayOfMonth > 1) today.minusDays(1) else today.plusDays(1)
        rule.onNodeWithTag(TestTags.calendarDay(day.toString())).performClick()
        rule.waitForIdle()
        assertEquals(day, vm.selectedDate)
        // The header uses the date's ISO form from LocalDate.toString (yyyy-MM-dd) followed by 任务.
        rule.onNodeWithText("$day 任务").assertExists()
        rule.onNodeWithText("每日英语口语练习").assertExists()
        // The daily habit is still listed on the chosen day, while the weekly course is not.
        rule.onNodeWithText("英语听力练习").assertDoesNotExist()
    }
}
