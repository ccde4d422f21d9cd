/*
 * Tests AgentScreen on its own, composed over an AppViewModel built with remote bootstrap off, so
 * the logged-out local paths are exercised. The first test types a message, unticks one of the
 * suggested tasks and confirms the rest into the task list. The second test replaces all tasks
 * with three hand-built ones, records one completion of each, and then reads the stats panel for
 * the 7-day and 30-day ranges. The screen loads its data asynchronously, so every check first
 * polls with waitUntil, which throws if its condition is still false after 5 000 ms.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelnolin.allen.study.champ.data.SampleData
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.state.AppViewModel
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class AgentScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The view model is constructed directly rather than taken from an activity, so the test holds
     * the only reference to it.
     */
    private val vm = AppViewModel(ApplicationProvider.getApplicationContext(), enableRemoteBootstrap = false)

    /** Shows the AGENT tab and waits until the session restore has filled tasks and the greeting. */
    private fun showAgentTab() {
        rule.setContent { AgentScreen(vm) }
        rule.waitUntil(5_000) { vm.tasks.isNotEmpty() && vm.agentMessages.isNotEmpty() }
    }

    /** The stats screen loads its counts on IO after it opens or its range changes. */
    private fun countsLoaded(matcher: SemanticsMatcher) =
        rule.apply { waitUntil(5_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() } }.onNode(matcher)

    @Test
    fun loggedOutMessageGetsLocalSuggestionsThatConfirmIntoTasks() {
        showAgentTab()
        val text = "帮我规划这周复习"
        // The expected reply and titles come from SampleData.fakeAgentSuggestion with the same
        // text, so the test hard-codes neither of them.
        val expected = SampleData.fakeAgentSuggestion(text)
        val titles = expected.addedTasks.map { it.title }

        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
        rule.onNodeWithText(expected.reply).assertIsDisplayed()
        // Untick the second suggestion, then confirm the rest from the bubble.
        rule.onNodeWithText(titles[1], substring = true).performClick()
        rule.onNodeWithText("确认添加").performClick()

        rule.onNodeWithText("已添加到任务列表").assertIsDisplayed()
        val taskTitles = vm.tasks.map { it.title }
        // Removing titles[1] and keeping order checks that every other suggestion was added and
        // the unticked one was not, e.g. for [A, B, C] the result must be [A, C].
        assertEquals(titles - titles[1], titles.filter { it in taskTitles })
    }

    @Test
    fun statsFromTheTopBarCountTasksAndCompletionsFor7And30Days() {
        showAgentTab()
        val today = LocalDate.now()
        // toList takes a snapshot first, so deleting tasks does not change the list being
        // iterated.
        vm.tasks.toList().forEach { vm.deleteTask(it.id) }
        // Scheduled days in the last 7 / 30: todo 7 / 30, habit 7 / 20, course 0 / 20.
        val todo = StudyTask(type = TaskType.TODO, title = "数学卷", subject = "数学", est = 30, deadline = today)
        val habit = StudyTask(
            type = TaskType.HABIT, title = "英语晨读", subject = "英语", est = 15,
            freq = TaskFreq.DAILY, periodStart = today.minusDays(19),
        )
        val course = StudyTask(
            type = TaskType.COURSE, title = "物理课", subject = "物理", est = 45,
            dow = DayOfWeek.entries.toSet(), institution = "新东方", periodEnd = today.minusDays(10),
        )
        vm.addTasks(listOf(todo, habit, course))
        // These two completions are recorded on the view model's current selected date, which is
        // today.
        vm.toggleTask(todo.id)
        vm.toggleTask(habit.id)
        // Twelve days ago falls inside the course's period (which ended ten days ago) and inside
        // the 30-day range, but outside the 7-day range. That is why course completions read 0 for
        // 7 days and 1 for 30 days.
        vm.selectedDate = today.minusDays(12)
        vm.toggleTask(course.id)
        val all = mapOf(TaskType.TODO to 1, TaskType.HABIT to 1, TaskType.COURSE to 1)
        // Polls the stored counts for the last 30 days until each type has exactly one completion,
        // so the stats screen is opened only after all three writes have landed.
        rule.waitUntil(5_000) { runBlocking { vm.loadTaskTypeCompletionCounts(today.minusDays(29), today) } == all }

        rule.onNodeWithContentDescription("统计").performClick()
        countsLoaded(hasText("待办完成") and hasText("1")).assertIsDisplayed()
        rule.onNode(hasText("习惯完成") and hasText("1")).assertIsDisplayed()
        rule.onNode(hasText("课程完成") and hasText("0")).assertIsDisplayed()
        rule.onNodeWithText("14").assertIsDisplayed()
        // In the 7-day range the course has no scheduled days, and this empty-state text is
        // expected instead.
        rule.onNodeWithText("暂无机构任务").assertIsDisplayed()

        rule.onNodeWithText("最近30天").performClick()
        countsLoaded(hasText("课程完成") and hasText("1")).assertIsDisplayed()
        rule.onNodeWithText("70").assertIsDisplayed()
        rule.onNodeWithText("20").assertIsDisplayed()

        // Going back from stats shows the chat again, with its 学霸助手 title.
        rule.onNodeWithContentDescription("返回对话").performClick()
        rule.onNodeWithText("学霸助手").assertIsDisplayed()
    }
}
