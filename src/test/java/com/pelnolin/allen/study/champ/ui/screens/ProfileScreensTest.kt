/*
 * Signs in at the backend stub before the activity starts, then drives the profile and settings
 * screens: check-in, wishes paid for with points, the nickname, subject and institution lists, and
 * logout. The outer rule resets the database, logs a random phone number in by SMS at the stub and
 * saves the token to SessionPrefs, so the launched activity finds a signed-in session. Before
 * navigating, and after every test, the test waits until the view model reports no running
 * coroutine. Some tests recreate the activity to check that what they changed is still shown
 * afterwards.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelnolin.allen.study.champ.MainActivity
import com.pelnolin.allen.study.champ.data.RemoteApi
import com.pelnolin.allen.study.champ.data.SessionPrefs
import com.pelnolin.allen.study.champ.db.AppDatabase
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.stub.BackendStub
import com.pelnolin.allen.study.champ.ui.TestTags
import com.pelnolin.allen.study.champ.state.activityViewModel
import com.pelnolin.allen.study.champ.state.busy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
// Height only: with a width over 320dp, Robolectric never idles a text field in a dialog
// (robolectric/robolectric#8460).
@Config(qualifiers = "h1400dp")
class ProfileScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Set in the rule's before step; the nickname test uses it to call the server directly.
     */
    private lateinit var token: String

    // Before the app starts: a fresh database and a session signed in at the backend stand-in.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AppDatabase.resetInstanceForTesting()
            // 139 plus eight random digits gives an 11-digit number, so each test most likely
            // signs in with its own account on the stub.
            val phone = "139" + (10_000_000..99_999_999).random()
            token = runBlocking {
                BackendStub.start()
                RemoteApi.sendSms(phone)
                // The stub is asked for the code it issued for this phone; the !! makes the setup
                // fail outright if there is none.
                RemoteApi.smsLogin(phone, BackendStub.smsCode(phone)!!).token
            }
            SessionPrefs.saveToken(ApplicationProvider.getApplicationContext(), token)
        }
    }).around(compose)

    /** Waits until the activity's view model has no coroutine running. */
    @After
    fun settle() = compose.waitUntil(10_000) { !compose.activity.activityViewModel.busy }

    /** Once the app has started (restored and refreshed from the server), opens the profile tab. */
    private fun openProfile() {
        // Startup restores the session and refreshes from the server, so the test waits for that
        // to finish before clicking anything.
        settle()
        compose.onNodeWithText(MainTab.PROFILE.label).performClick()
    }

    private fun openSettings(tab: MainTab?) {
        openProfile()
        compose.onNodeWithContentDescription(MainTab.SETTINGS.label).performClick()
        // With null the test stays on the settings page itself, which is where the logout test
        // needs to be.
        tab?.let { compose.onNodeWithText(it.label).performClick() }
    }

    @Test
    fun checkInCountsTheStreakAndRefusesASecondOneThatDay() {
        openProfile()
        compose.onNodeWithText("已连续打卡 0 天").assertIsDisplayed()
        compose.onNodeWithTag(TestTags.CHECK_IN_BUTTON).performClick()
        compose.onNodeWithText("已连续打卡 1 天").assertIsDisplayed()
        compose.onNodeWithText("今日已打卡").assertIsDisplayed()

        // Freezing the clock lets the short-lived 当日已打卡 message be checked one frame after the
        // tap, before time moves on.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithTag(TestTags.CHECK_IN_BUTTON).performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("当日已打卡").assertIsDisplayed()
        // The refused second check-in leaves the streak at 1.
        compose.onNodeWithText("已连续打卡 1 天").assertIsDisplayed()

        compose.mainClock.autoAdvance = true
        settle()
        // Recreating the activity after settling shows that the check-in is still reported once
        // the screen has been rebuilt.
        compose.activityRule.scenario.recreate()
        openProfile()
        compose.onNodeWithText("今日已打卡").assertIsDisplayed()
        compose.onNodeWithText("已连续打卡 1 天").assertIsDisplayed()
    }

    @Test
    fun wishIsAddedRedeemedOnlyWithEnoughPointsAndDeleted() {
        openProfile()
        compose.onNodeWithText(MainTab.ADD_WISH.label).performClick()
        compose.onNodeWithText("愿望").performTextInput("看电影")
        compose.onNodeWithText("所需积分").performTextInput("10")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("看电影").assertIsDisplayed()

        // New wishes come first, so the first redeem button is this wish's.
        val redeem = compose.onAllNodesWithText("兑换").onFirst()
        redeem.performClick()
        compose.onNodeWithText("积分不足").assertIsDisplayed()
        // A fresh account starts with 0 points, so the 10-point wish is refused.
        compose.onNodeWithTag(TestTags.PROFILE_POINTS_VALUE).assertTextEquals("0")

        // A finished task earns the 10 points the wish costs.
        compose.onNodeWithText(MainTab.TASKS.label).performClick()
        compose.onNodeWithTag(TestTags.taskCompleteButton("todo-math-1")).performClick()
        compose.onNodeWithText(MainTab.PROFILE.label).performClick()
        compose.onNodeWithTag(TestTags.PROFILE_POINTS_VALUE).assertTextEquals("10")
        // The interaction is resolved again on each use, so it still finds the first 兑换 button
        // after the tab switch.
        redeem.performClick()
        compose.onNodeWithText("已兑换").assertIsDisplayed()
        // Redeeming spends the full balance: 10 − 10 = 0.
        compose.onNodeWithTag(TestTags.PROFILE_POINTS_VALUE).assertTextEquals("0")

        // Deleting needs a confirmation, given by the 确定 button.
        compose.onAllNodesWithContentDescription("删除").onFirst().performClick()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("看电影").assertDoesNotExist()
    }

    @Test
    fun nicknameChangeSurvivesARestart() {
        openSettings(MainTab.EDIT_PROFILE)
        compose.onNode(hasSetTextAction()).performTextReplacement("小明同学")
        compose.onNodeWithText("保存").performClick()
        // Once the server has it, the stand-in forgets it: after the restart only the local copy
        // can show it.
        settle()
        // This runs after settle, so the empty nickname reaches the server after the app's own
        // save instead of racing it.
        runBlocking { RemoteApi.updateMe(token, nickname = "") }

        compose.activityRule.scenario.recreate()
        openProfile()
        compose.onNodeWithText("小明同学").assertIsDisplayed()
    }

    @Test
    fun subjectsAreAddedEditedAndDeleted() {
        openSettings(MainTab.SUBJECT_SETTINGS)
        addEditDelete("新增科目", "天文", "书法")
    }

    @Test
    fun institutionsAreAddedEditedAndDeleted() {
        openSettings(MainTab.INSTITUTION_SETTINGS)
        addEditDelete("新增机构", "星火学堂", "晨光学堂")
    }

    /**
     * Shared by the subject and institution lists: add a name through the button with the given
     * description, rename it by tapping the name, then delete the renamed entry.
     */
    private fun addEditDelete(addDescription: String, name: String, renamed: String) {
        compose.onNodeWithContentDescription(addDescription).performClick()
        compose.onNode(hasSetTextAction()).performTextInput(name)
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText(name).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(renamed)
        compose.onNodeWithText("保存").performClick()
        // The old name is gone, which shows the edit replaced the entry rather than adding a
        // second one.
        compose.onNodeWithText(name).assertDoesNotExist()
        // Every row has its own 删除 button, so the ancestor match picks the one in the renamed row.
        compose.onNode(hasContentDescription("删除") and hasAnyAncestor(hasText(renamed))).performClick()
        compose.onNodeWithText(renamed).assertDoesNotExist()
    }

    @Test
    fun logoutReturnsToTheLoggedOutState() {
        openSettings(null)
        compose.onNodeWithText("退出登录").performClick()
        // The test expects the stored token to be gone as soon as the logout tap has been handled.
        assertNull(SessionPrefs.loadToken(ApplicationProvider.getApplicationContext()))

        compose.onNodeWithText(MainTab.PROFILE.label).performClick()
        compose.onNodeWithText("点击登录").performClick()
        // Tapping 点击登录 while logged out opens the login / register screen.
        compose.onNodeWithText("登录 / 注册").assertIsDisplayed()
    }
}
