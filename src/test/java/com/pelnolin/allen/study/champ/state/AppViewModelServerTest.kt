/*
 * Runs the view model's server-facing jobs against BackendStub, which each test starts after
 * freshDatabase reseeds the local database. Accounts are made through the real RemoteApi SMS flow,
 * reading the code that BackendStub recorded for the phone. loggedInViewModel saves that token to
 * SessionPrefs before the view model is built, so its launch restore finds a session. Assertions
 * poll with settle, which idles the main looper until background results arrive. Each test uses a
 * different phone number, so each logs in as its own account.
 */
package com.pelnolin.allen.study.champ.state

import android.graphics.Bitmap
import android.net.Uri
import com.pelnolin.allen.study.champ.data.LoginMethod
import com.pelnolin.allen.study.champ.data.RemoteApi
import com.pelnolin.allen.study.champ.data.SessionPrefs
import com.pelnolin.allen.study.champ.db.AppDatabase
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.stub.BackendStub
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The view model's jobs that talk to the server, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelServerTest {
    @Before
    fun setUp() {
        freshDatabase()
        BackendStub.start()
    }

    /**
     * Logs in by the SMS round trip: sendSms makes BackendStub hold a code for the phone, and
     * smsLogin exchanges that code for the returned session token.
     */
    private fun login(phone: String): String = runBlocking {
        RemoteApi.sendSms(phone)
        RemoteApi.smsLogin(phone, BackendStub.smsCode(phone)!!).token
    }

    private fun loggedInViewModel(phone: String): AppViewModel {
        SessionPrefs.saveToken(context, login(phone))
        // restoredViewModel leaves the remote bootstrap off, so loggedIn here comes from the saved
        // token alone.
        return restoredViewModel().also { assertTrue(it.loggedIn) }
    }

    /**
     * Reads the account as the server holds it, to confirm that a change made in the view model
     * was pushed.
     */
    private fun me(vm: AppViewModel) = runBlocking { RemoteApi.fetchMe(vm.authToken!!) }

    @Test
    fun launchRefreshesQuoteAndProfileFromTheServer() {
        val token = login("13500000002")
        // The nickname is set on the server only, so seeing it in the view model proves the
        // profile came from the launch refresh.
        runBlocking { RemoteApi.updateMe(token, nickname = "小明") }
        SessionPrefs.saveToken(context, token)

        // Built with its default arguments, unlike restoredViewModel, which passes
        // enableRemoteBootstrap = false; the launch refresh is what this test covers.
        val vm = AppViewModel(context)
        // The quote's sourceModel tells the server's quote apart from the SampleData quote
        // restored from the database.
        settle { vm.userName == "小明" && vm.dailyQuote?.sourceModel == "backend-stub" }
        assertTrue(vm.isRemoteAvailable)
        // The refreshed quote is also written to the local database under today's date.
        settle { db { loadDailyQuote(LocalDate.now()) }?.sourceModel == "backend-stub" }
    }

    @Test
    fun sharedTextWhileLoggedInOpensSuggestions() {
        val vm = loggedInViewModel("13500000004")
        // Two lines wrapped in outer whitespace should yield two suggested tasks; the toast is set
        // at once, before recognition finishes.
        vm.handleSharedContent("  明天交英语作文\n周六上午10点钢琴课  ", emptyList())
        assertEquals("智能识别中，请稍后", vm.toastText)
        settle { vm.activeSuggestionMessage != null }
        assertEquals(2, vm.activeSuggestionMessage!!.suggestedTasks.size)
        assertEquals(MainTab.TASKS, vm.selectedTab)
    }

    @Test
    fun expiredSessionLogsOutToTheLoginTab() {
        // BackendStub never issued this token, so the launch check rejects it; the view model
        // clears the stored token and moves to the login tab.
        SessionPrefs.saveToken(context, "expired-token")
        val vm = AppViewModel(context)
        settle { vm.selectedTab == MainTab.LOGIN }
        assertFalse(vm.loggedIn)
        assertEquals("登录已过期，请重新登录", vm.toastText)
        assertNull(SessionPrefs.loadToken(context))
    }

    @Test
    fun loginCodeIsSentOnlyToAPhoneNumber() {
        val vm = restoredViewModel()
        // Seven digits are refused before anything is sent; the eleven-digit number below is
        // accepted and starts a 60-second resend countdown.
        vm.loginPhone = "1350000"
        vm.sendLoginCode()
        assertEquals("请输入正确的手机号", vm.toastText)

        vm.loginPhone = "13500000007"
        vm.sendLoginCode()
        settle { vm.toastText == "验证码已发送" }
        assertEquals(60, vm.loginCountdown)
        assertNotNull(BackendStub.smsCode("13500000007"))
    }

    @Test
    fun smsLoginSignsInAsStudent() {
        val vm = restoredViewModel()
        vm.selectedTab = MainTab.LOGIN
        vm.chooseStudentRole()
        vm.loginPhone = "13500000008"
        vm.sendLoginCode()
        // Waits until BackendStub has recorded a code, because sendLoginCode returns before its
        // request completes.
        settle { BackendStub.smsCode("13500000008") != null }
        vm.loginCode = BackendStub.smsCode("13500000008")!!
        vm.loginWithSms()

        settle { vm.selectedTab == MainTab.TASKS }
        assertTrue(vm.loggedIn)
        assertEquals(LoginMethod.PHONE, vm.lastLoginMethod)
        assertEquals(vm.authToken, SessionPrefs.loadToken(context))
        // The student role chosen before logging in must reach the server account.
        settle { me(vm).role == "student" }
    }

    @Test
    fun wechatAccountWithoutPhoneBindsOneThenEnters() {
        val vm = restoredViewModel()
        vm.selectedTab = MainTab.LOGIN
        // A random code on each run yields a WeChat account with no phone bound, which holds the
        // flow at BIND_PHONE on the login tab.
        vm.handleWechatAuthCode(UUID.randomUUID().toString())
        settle { vm.loginFlowStep == LoginFlowStep.BIND_PHONE }
        assertEquals("微信登录成功，请先绑定手机号", vm.toastText)
        assertEquals(MainTab.LOGIN, vm.selectedTab)
        assertEquals(LoginMethod.WECHAT, vm.lastLoginMethod)

        vm.loginPhone = "13500000011"
        vm.sendBindPhoneCode()
        settle { BackendStub.smsCode("13500000011") != null }
        vm.loginCode = BackendStub.smsCode("13500000011")!!
        // Binding completes the login: the flow returns to AUTH, the tasks tab opens, and the
        // server account now carries the phone.
        vm.bindPhoneAfterWechat()
        settle { vm.loginFlowStep == LoginFlowStep.AUTH && vm.selectedTab == MainTab.TASKS }
        assertEquals("13500000011", me(vm).account)
    }

    @Test
    fun assistantRepliesFromTheWholeConversation() {
        val vm = loggedInViewModel("13500000025")
        vm.sendAgentMessage("明天下午3点数学测验，每天背单词20分钟")
        settle { vm.activeSuggestionMessage != null }
        assertEquals(2, vm.activeSuggestionMessage!!.suggestedTasks.size)
        // The user's message is second to last because the assistant's reply is appended after it.
        assertEquals("明天下午3点数学测验，每天背单词20分钟", vm.agentMessages[vm.agentMessages.size - 2].text)
    }

    @Test
    fun textIsTurnedIntoSuggestedTasks() {
        val vm = loggedInViewModel("13500000027")
        // The expected titles are the two parts of the text on either side of its full-width
        // semicolon, in order.
        vm.requestMediaTaskSuggestion("请从这段文字整理任务", text = "后天语文默写；每天练字15分钟")
        assertEquals(MainTab.AGENT, vm.selectedTab)
        settle { vm.activeSuggestionMessage != null && !vm.isMediaRecognizing }
        assertEquals(listOf("后天语文默写", "每天练字15分钟"), vm.activeSuggestionMessage!!.suggestedTasks.map { it.title })
    }

    @Test
    fun photoIsUploadedThenTurnedIntoATask() {
        val vm = loggedInViewModel("13500000028")
        // The bytes count from 0 to 63 and need not form a valid image, since only the prefix of
        // the resulting task title is checked.
        val photo = File(context.cacheDir, "homework.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        vm.requestImageTaskSuggestion("识别这张图片", listOf(Uri.fromFile(photo)))
        // Upload plus recognition gets a 30-second limit instead of settle's default 15 seconds.
        settle(timeoutMs = 30_000) { vm.activeSuggestionMessage != null }
        assertTrue(vm.activeSuggestionMessage!!.suggestedTasks.single().title.startsWith("整理图片内容："))
        // The in-progress image URI is cleared once the suggestion arrives.
        assertNull(vm.recognizingImageUri)
    }

    @Test
    fun recordingIsUploadedThenTurnedIntoATask() {
        val vm = loggedInViewModel("13500000029")
        // The recording's bytes are arbitrary; only the prefix of the resulting task title is
        // checked.
        val recording = File(context.cacheDir, "note.m4a").apply { writeBytes(ByteArray(64)) }
        vm.requestVoiceTaskSuggestion("识别这段语音", recording)
        settle(timeoutMs = 30_000) { vm.activeSuggestionMessage != null }
        assertTrue(vm.activeSuggestionMessage!!.suggestedTasks.single().title.startsWith("整理录音内容："))
    }

    @Test
    fun nicknameIsSentToTheServer() {
        val vm = loggedInViewModel("13500000037")
        vm.updateProfile("小红")
        // The local name and the toast change at once; the server's copy is checked afterwards by
        // polling.
        assertEquals("小红", vm.userName)
        assertEquals("资料已更新", vm.toastText)
        settle { me(vm).nickname == "小红" }
    }

    @Test
    fun checkInReachesTheFirstSyncAfterIt() {
        val vm = loggedInViewModel("13500000033")
        // Only bodies sent after this index count, since earlier syncs may already have been
        // recorded.
        val before = BackendStub.syncBodies.size
        // A slow disk: while the test holds the write lock, the check-in's write waits, and the
        // push it schedules must wait with it instead of sending what the database held before.
        val database = AppDatabase.getInstance(context).openHelper.writableDatabase
        // beginTransaction takes the database's write lock on this thread, so the check-in's own
        // write blocks until endTransaction.
        database.beginTransaction()
        vm.checkIn()
        // Holding the lock for a second gives a push that did not wait for the write enough time
        // to go out with the old state, which the assertion below would catch.
        Thread.sleep(1_000)
        database.endTransaction()
        settle { BackendStub.syncBodies.size > before }
        // syncBodies[before] is the first body sent after the check-in, and it must already carry
        // today's last_check_in.
        val state = JSONObject(BackendStub.syncBodies[before]).getJSONObject("user_state")
        assertEquals(LocalDate.now().toString(), state.getString("last_check_in"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs: decoding the cached avatar needs java.io opened
    fun avatarIsUploadedSetAndShown() {
        val vm = loggedInViewModel("13500000038")
        val picture = File(context.cacheDir, "avatar.png")
        picture.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // updateAvatar is a suspending call made directly here, so the upload has finished by the
        // time the assertions run.
        runBlocking { vm.updateAvatar(Uri.fromFile(picture)) }
        assertEquals("头像更新成功", vm.toastText)
        // The URL the view model keeps matches the one stored on the server account.
        assertEquals(vm.avatarUrl, me(vm).avatarUrl)
        // The bitmap is downloaded and cached to avatar_cache.png in the background, hence the
        // longer wait.
        settle(timeoutMs = 30_000) { vm.avatarBitmap != null && File(context.cacheDir, "avatar_cache.png").exists() }
        // A restart restores the avatar from the stored state and the cached file.
        val restarted = AppViewModel(context, enableRemoteBootstrap = false)
        settle { restarted.avatarUrl == vm.avatarUrl && restarted.avatarBitmap != null }
    }
}
