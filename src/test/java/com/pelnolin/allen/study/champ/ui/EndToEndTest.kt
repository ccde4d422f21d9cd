/*
 * Drives MainActivity through Compose UI actions against BackendStub. The scenarios are SMS login
 * followed by a synced tick, WeChat login from a code in the launch intent followed by phone
 * binding, and a recreate that must not redeem that code again. Two more turn shared text or a
 * picked image into confirmed tasks. Each test resets the database instance, starts BackendStub
 * and launches the activity through ActivityScenario with the intent it needs; the Compose rule is
 * empty because the scenario supplies the activity. The view model is fetched through onActivity
 * on every access, so after a recreate it is the new activity's.
 */
package com.pelnolin.allen.study.champ.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelnolin.allen.study.champ.MainActivity
import com.pelnolin.allen.study.champ.data.RemoteApi
import com.pelnolin.allen.study.champ.data.SessionPrefs
import com.pelnolin.allen.study.champ.db.AppDatabase
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.state.LoginFlowStep
import com.pelnolin.allen.study.champ.stub.BackendStub
import com.pelnolin.allen.study.champ.state.activityViewModel
import com.pelnolin.allen.study.champ.state.busy
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The server jobs end to end: MainActivity started by its intents, driven as a user would, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class EndToEndTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Eleven digits, 137 followed by eight random ones, so each test instance logs in as its own
     * account.
     */
    private val phone = "137" + (10_000_000..99_999_999).random()

    @Before
    fun setUp() {
        AppDatabase.resetInstanceForTesting()
        BackendStub.start()
    }

    @After
    fun tearDown() {
        // scenario is set only once a test launches, so tearDown closes it only in that case.
        if (::scenario.isInitialized) scenario.close()
        // Reset after closing, so the next test does not reuse this test's database instance.
        AppDatabase.resetInstanceForTesting()
    }

    private fun launch(intent: Intent = Intent()) {
        // setClass keeps the caller's action, type and extras while pointing the intent at
        // MainActivity.
        scenario = ActivityScenario.launch(intent.setClass(context, MainActivity::class.java))
    }

    private fun <T> onActivity(block: (MainActivity) -> T): T {
        var result: Result<T>? = null
        // The block runs on the main thread; runCatching carries any failure back, so getOrThrow
        // raises it on the test thread.
        scenario.onActivity { result = runCatching { block(it) } }
        return result!!.getOrThrow()
    }

    /** The activity's own view model (a private lazy property of MainActivity). */
    private val vm: AppViewModel
        get() = onActivity { it.activityViewModel }

    /**
     * Polls with a 30-second limit, letting Compose idle between checks.
     */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(30_000, done)

    private fun signedIn() = runBlocking {
        RemoteApi.sendSms(phone)
        // Saving the token before launch makes the activity start logged in.
        SessionPrefs.saveToken(context, RemoteApi.smsLogin(phone, BackendStub.smsCode(phone)!!).token)
    }

    /** Types the phone, asks the stand-in for a code, types the code it made and submits. */
    private fun enterPhoneAndCode(submit: String) {
        compose.onNodeWithText("手机号").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        waitFor { BackendStub.smsCode(phone) != null }
        compose.onNodeWithText("验证码").performTextInput(BackendStub.smsCode(phone)!!)
        // The submit button is matched by both text and click action, so another node showing the
        // same text is not picked.
        compose.onNode(hasText(submit) and hasClickAction()).performClick()
    }

    private fun confirmSuggestions() {
        waitFor { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        // Only the add button inside the dialog is clicked, and confirming must close the dialog.
        compose.onNode(hasText("添加") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(isDialog()).assertDoesNotExist()
    }

    private fun seededTasksShown() = waitFor {
        // The seeded task's title appearing on screen means the launch restore has been drawn.
        compose.onAllNodes(hasText("完成数学练习题")).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun smsLoginFetchesUserAndQuoteThenATickReachesTheServer() {
        launch()
        seededTasksShown()
        compose.onNodeWithText("点击登录").performClick()
        compose.onNodeWithText("我是学生").performClick()
        enterPhoneAndCode("手机号登录")

        // vm is read from the activity on each check, so the waits observe the live view model.
        waitFor { vm.loggedIn && vm.selectedTab == MainTab.TASKS }
        waitFor { vm.dailyQuote?.sourceModel == "backend-stub" }
        compose.onNodeWithText(vm.dailyQuote!!.content).assertExists()
        val token = vm.authToken!!
        // The student role chosen on screen must reach the server account.
        waitFor { runBlocking { RemoteApi.fetchMe(token) }.role == "student" }
        assertTrue(vm.isRemoteAvailable)
        // The new phone account carries the stand-in's name, shown in the header and on 我的.
        val name = "用户" + phone.takeLast(4)
        waitFor { vm.userName == name }
        compose.onNodeWithText(name).assertExists()
        compose.onNodeWithText(MainTab.PROFILE.label).performClick()
        compose.onNodeWithText(name).assertExists()
        compose.onNodeWithText(MainTab.TASKS.label).performClick()

        // The tick's completion date and its 10 points reach the stand-in in one sync.
        val before = BackendStub.syncBodies.size
        compose.onNodeWithTag(TestTags.taskCompleteButton("todo-math-1")).performClick()
        waitFor {
            // Only bodies sent after the tick are searched; one of them must carry both 10 points
            // and the task with today among its completion_dates.
            BackendStub.syncBodies.drop(before).map(::JSONObject).any { body ->
                val tasks = body.getJSONArray("tasks_upsert")
                body.optJSONObject("user_state")?.optInt("points") == 10 && (0 until tasks.length()).map(tasks::getJSONObject).any {
                    it.getString("id") == "todo-math-1" && it.getJSONArray("completion_dates").toString().contains(LocalDate.now().toString())
                }
            }
        }
    }

    @Test
    fun wechatCodeIntentLogsInThenBindsAPhone() {
        launch(Intent().putExtra(MainActivity.EXTRA_WECHAT_AUTH_CODE, UUID.randomUUID().toString()))
        // The bind-phone explanation appears once the code has been exchanged for a WeChat account
        // without a phone.
        waitFor { compose.onAllNodes(hasText("微信登录成功后，还需要绑定手机号用于快捷登录和账号找回。")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(MainTab.LOGIN, vm.selectedTab)

        enterPhoneAndCode("绑定手机号")
        waitFor { vm.selectedTab == MainTab.TASKS && vm.loginFlowStep == LoginFlowStep.AUTH }
        // The server account now carries the phone number typed on screen.
        assertEquals(phone, runBlocking { RemoteApi.fetchMe(vm.authToken!!) }.account)
        compose.onNodeWithText("微信用户").assertExists()
    }

    @Test
    fun wechatCodeIsNotSentAgainWhenTheActivityIsRecreated() {
        launch(Intent().putExtra(MainActivity.EXTRA_WECHAT_AUTH_CODE, UUID.randomUUID().toString()))
        // Waiting for busy to turn false ensures no launch coroutine is left running into the
        // recreate.
        waitFor { vm.loginFlowStep == LoginFlowStep.BIND_PHONE && !vm.busy }
        val token = vm.authToken!!
        // recreate hands the same launch intent, extra included, to the new activity.
        scenario.recreate()
        waitFor { vm.loggedIn && !vm.busy }
        // An unchanged token shows the code was not exchanged a second time.
        assertEquals(token, vm.authToken)
    }

    @Test
    fun sharedTextLeadsToSuggestionsThatConfirmIntoTasks() {
        signedIn()
        // ACTION_SEND with text/plain takes the share path; the two lines must both end up as task
        // titles.
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "明天交英语作文\n周六上午10点钢琴课"))
        confirmSuggestions()
        val titles = vm.tasks.map { it.title }
        assertTrue("明天交英语作文" in titles && "周六上午10点钢琴课" in titles)
    }

    @Test
    fun pickedImageIsUploadedAndLeadsToSuggestionsThatConfirmIntoTasks() {
        signedIn()
        val photo = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/homework.png")
        // Registered before launch, the content URI returns 64 arbitrary bytes whenever the app
        // opens it.
        shadowOf(context.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(ByteArray(64) { it.toByte() }) }
        launch()
        seededTasksShown()
        compose.onNodeWithTag(TestTags.FAB_ADD_TASK).performClick()
        compose.onNodeWithText("图片").performClick()

        // The photo picker answers the shell's launcher with the picked image.
        onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            // Choosing the image option starts the system photo picker for a result.
            assertEquals(MediaStore.ACTION_PICK_IMAGES, request.action)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(photo))
        }
        confirmSuggestions()
        // The task title ends with homework.png, the last path segment of the picked URI.
        assertTrue(vm.tasks.any { it.title == "整理图片内容：homework.png" })
    }
}
