/*
 * Drives the whole app through MainActivity under Robolectric while logged out, and checks that
 * each user action shows up in the activity's AppViewModel. Each test clicks or types on nodes
 * found by text or test tag, then reads view-model state inside runOnIdle, so the read happens
 * only after recomposition and pending UI work have settled. The backend stub is started before
 * the compose rule launches the activity.
 */
package com.pelnolin.allen.study.champ.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelnolin.allen.study.champ.MainActivity
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.stub.BackendStub
import com.pelnolin.allen.study.champ.state.activityViewModel
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app shell, driven through MainActivity as a user would, logged out. */
@RunWith(RobolectricTestRunner::class)
class StudyChampAppTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the stub starts
     * before the rule property below is even created.
     */
    init {
        BackendStub.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The activity's own view model (a private lazy property of MainActivity). */
    private val vm: AppViewModel
        get() = rule.activity.activityViewModel

    /**
     * Requiring the node to be selectable as well as carry the label limits the match to
     * bottom-bar items, so plain text with the same words elsewhere on screen is not picked up.
     */
    private fun barItem(label: String) = rule.onNode(hasText(label) and isSelectable())

    @Test
    fun bottomBarItemsOpenTheirTabs() {
        // The tasks tab is the one selected when the app opens.
        barItem("任务").assertIsSelected()
        // The list ends back on 任务, so the loop also checks the return to the starting tab; note
        // that the 统计 label maps to MainTab.AGENT.
        listOf("日历" to MainTab.CALENDAR, "统计" to MainTab.AGENT, "我的" to MainTab.PROFILE, "任务" to MainTab.TASKS)
            .forEach { (label, tab) ->
                barItem(label).performClick().assertIsSelected()
                // Reading inside runOnIdle makes the check wait until the click has been
                // processed.
                assertEquals(tab, rule.runOnIdle { vm.selectedTab })
            }
    }

    @Test
    fun addButtonTogglesTheMenu() {
        rule.onNodeWithTag(TestTags.FAB_ADD_TASK).performClick()
        // Opening the add menu shows all three input choices: text, voice and picture.
        listOf("文字", "语音", "图片").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithTag(TestTags.FAB_ADD_TASK).performClick()
        // A second tap on the same button closes the menu again.
        rule.onNodeWithText("文字").assertDoesNotExist()
    }

    @Test
    fun typedLineAddsTask() {
        rule.onNodeWithTag(TestTags.FAB_ADD_TASK).performClick()
        rule.onNodeWithText("文字").performClick()
        rule.onNodeWithTag(TestTags.QUICK_ADD_INPUT).performTextInput("明天背英语单词")
        rule.onNodeWithTag(TestTags.QUICK_ADD_SUBMIT).performClick()

        // single throws unless exactly one task has this title, so a duplicate add also fails the
        // test.
        val added = rule.runOnIdle { vm.tasks.single { it.title == "明天背英语单词" } }
        // The test expects a line beginning with 明天 to get a deadline of today plus one day.
        assertEquals(LocalDate.now().plusDays(1), added.deadline)
        rule.onNodeWithTag(TestTags.QUICK_ADD_INPUT).assertDoesNotExist()
    }

    @Test
    fun toastGoesByItselfUnlessPersistent() {
        // With autoAdvance off, the clock moves only when the test advances it, so the toast's
        // lifetime can be stepped through exactly.
        rule.mainClock.autoAdvance = false
        rule.runOnIdle { vm.showToast("已更新") }
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("已更新").assertExists()
        // 2 500 ms is enough for a non-persistent toast to have dismissed itself.
        rule.mainClock.advanceTimeBy(2_500)
        rule.onNodeWithText("已更新").assertDoesNotExist()

        // A persistent toast outlives the same 2 500 ms and goes away only when it is tapped.
        rule.runOnIdle { vm.showToast("智能识别中，请稍后", persistent = true) }
        rule.mainClock.advanceTimeBy(2_500)
        rule.onNodeWithText("智能识别中，请稍后").assertExists().performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("智能识别中，请稍后").assertDoesNotExist()
    }

    @Test
    fun suggestionDialogConfirmAddsTheCheckedTasks() {
        // Logged out, the assistant answers locally with three suggested tasks.
        rule.runOnIdle { vm.sendAgentMessage("帮我规划一下复习") }
        // Tapping a suggested title unticks it, which leaves the other two ticked.
        rule.onNodeWithText("英语阅读精练").performClick()
        rule.onNodeWithText("添加").performClick()

        val titles = rule.runOnIdle { vm.tasks.map { it.title } }
        assertTrue("数学错题回顾" in titles && "晚间知识复盘" in titles && "英语阅读精练" !in titles)
        // Confirming clears the active suggestion message, and the dialog title disappears with
        // it.
        assertNull(rule.runOnIdle { vm.activeSuggestionMessage })
        rule.onNodeWithText("添加这些任务？").assertDoesNotExist()
    }

    @Test
    fun cancelEndsMediaRecognizing() {
        // The flag is set directly, so the recognizing overlay appears without any real media
        // being processed.
        rule.runOnIdle { vm.isMediaRecognizing = true }
        rule.onNodeWithTag(TestTags.MEDIA_RECOGNIZING_CANCEL).performClick()
        assertFalse(rule.runOnIdle { vm.isMediaRecognizing })
    }
}
