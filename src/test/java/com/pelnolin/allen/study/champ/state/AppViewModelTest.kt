/*
 * Covers the view model's local jobs: restoring seeded data, outside navigation, tasks, the focus
 * timer, offline assistant suggestions, check-ins, wishes, points, subjects, institutions and
 * logout. Each test starts from a reseeded database. It builds the view model with
 * restoredViewModel, so the launch restore has finished, and then calls it as a screen would. Each
 * test checks the in-memory state directly and checks the database by polling db inside settle.
 * Saves run in the background, so a database read made right after a call would race them.
 */
package com.pelnolin.allen.study.champ.state

import android.net.Uri
import com.pelnolin.allen.study.champ.data.AgentMessageStore
import com.pelnolin.allen.study.champ.data.SampleData
import com.pelnolin.allen.study.champ.data.SessionPrefs
import com.pelnolin.allen.study.champ.model.AgentDecisionState
import com.pelnolin.allen.study.champ.model.AgentMessage
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskType
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's local jobs, called as the screens call them (no server involved). */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * Read once when the test instance is made, and shared by all of that test's date checks.
     */
    private val today = LocalDate.now()

    @Before
    fun setUp() = freshDatabase()

    /**
     * Writes a user state row directly, so a test can start from given points, streak and last
     * check-in; totalPoints is set equal to points.
     */
    private fun saveProgress(points: Int, streak: Int = 0, lastCheckIn: LocalDate? = null) = db {
        saveUserState(null, "点击登录", "student", 0, points, streak, lastCheckIn, totalPoints = points)
    }

    @Test
    fun launchRestoresSeededDataProgressAndTodaysCompletions() {
        saveProgress(points = 120, streak = 3, lastCheckIn = today)
        // A completion stored for today must come back as completedToday after the restore.
        db { setTaskCompleted("todo-math-1", today, true) }

        val vm = restoredViewModel()

        // Compared as sets of ids, so the order of the restored tasks does not matter.
        assertEquals(SampleData.tasks.map { it.id }.toSet(), vm.tasks.map { it.id }.toSet())
        assertEquals(listOf("数学", "语文", "英语", "历史", "理综"), vm.subjects.map { it.label })
        assertEquals(listOf("学而思", "新东方", "乐读"), vm.institutions.map { it.label })
        assertEquals(SampleData.quote, vm.dailyQuote)
        assertEquals(120, vm.points)
        assertEquals(3, vm.streak)
        assertTrue(vm.checkedInToday)
        assertTrue(vm.tasksForDate(today).single { it.id == "todo-math-1" }.completedToday)
        assertEquals(listOf("看一场电影", "吃一顿大餐", "买一个乐高"), vm.wishes.map { it.name })
        assertEquals(SampleData.initialAgentMessages, vm.agentMessages.map { it.text })
        assertFalse(vm.loggedIn)
    }

    @Test
    fun externalSelectionPicksTabAndDateAndLoadsThatDatesCompletions() {
        val yesterday = today.minusDays(1)
        db { setTaskCompleted("habit-english-1", yesterday, true) }
        val vm = restoredViewModel()

        // The tab name is resolved against MainTab and the date is parsed as ISO; the completions
        // for that date load in the background, hence settle.
        vm.applyExternalSelection(tabName = "CALENDAR", dateString = yesterday.toString())
        settle { vm.tasksForDate(yesterday).single { it.id == "habit-english-1" }.completedToday }
        assertEquals(MainTab.CALENDAR, vm.selectedTab)
        assertEquals(yesterday, vm.selectedDate)

        // An unknown tab name and an unparsable date are both ignored, leaving the earlier
        // selection unchanged.
        vm.applyExternalSelection(tabName = "NO_SUCH_TAB", dateString = "not-a-date")
        assertEquals(MainTab.CALENDAR, vm.selectedTab)
        assertEquals(yesterday, vm.selectedDate)
    }

    @Test
    fun shareWhileLoggedOutAsksForLogin() {
        val vm = restoredViewModel()
        // No token is stored, so sharing is refused and the view model switches to the login tab.
        vm.handleSharedContent("  明天交英语作文  ", emptyList())
        assertEquals("请先登录后再通过分享添加任务", vm.toastText)
        assertEquals(MainTab.LOGIN, vm.selectedTab)
    }

    @Test
    fun wechatLoginReportsWhyWechatCannotBeAsked() {
        val vm = restoredViewModel()
        // No WeChat app is installed in the test environment, so the view model shows the reason
        // as a toast.
        vm.startWechatLogin()
        assertEquals("未安装微信，请先安装微信或使用手机号登录", vm.toastText)
    }

    @Test
    fun parentRoleIsNotOfferedYet() {
        val vm = restoredViewModel()
        // Choosing the parent role only shows a toast; the student role stays selected.
        vm.chooseParentRole()
        assertEquals("家长端敬请期待", vm.toastText)
        assertEquals("student", vm.selectedLoginRole)
    }

    @Test
    fun logoutClearsTheSessionStoredStateMessagesAndAvatar() {
        // A saved token is enough for loggedIn, since restoredViewModel does not check the token
        // with a server.
        SessionPrefs.saveToken(context, "local-token")
        saveProgress(points = 50)
        AgentMessageStore.save(context, listOf(AgentMessage(fromUser = true, text = "你好")))
        val vm = restoredViewModel()
        assertTrue(vm.loggedIn)
        assertEquals(50, vm.points)
        // The avatar cache file is written after the restore, so logout is the only step that can
        // remove it.
        val avatar = File(context.cacheDir, "avatar_cache.png").apply { writeText("png") }

        vm.logout()
        // Logout clears the database and the file in the background; the in-memory reset checked
        // below is already done when settle returns.
        settle { db { loadUserState() } == null && !avatar.exists() }
        assertFalse(vm.loggedIn)
        assertEquals(MainTab.TASKS, vm.selectedTab)
        assertEquals("点击登录", vm.userName)
        assertEquals(0, vm.points)
        assertNull(SessionPrefs.loadToken(context))
        assertEquals(SampleData.initialAgentMessages, vm.agentMessages.map { it.text })
        // The stored messages are reset to the initial assistant messages, none of which come from
        // the user.
        settle { AgentMessageStore.load(context).none { it.fromUser } }
    }

    @Test
    fun addedTaskIsStoredForSyncAndShownToday() {
        val vm = restoredViewModel()
        val task = StudyTask(type = TaskType.TODO, title = "整理错题本", subject = "数学", est = 20)
        vm.addTask(task)
        assertEquals("已添加 整理错题本", vm.toastText)
        assertTrue(vm.tasksForDate(today).any { it.id == task.id })
        // The new task is queued in the pending sync batch with its title.
        settle { db { loadPendingSyncBatch() }.tasks.any { it.id == task.id && it.title == "整理错题本" } }
    }

    @Test
    fun tickingATaskStoresTheCompletionAndThePoints() {
        val vm = restoredViewModel()
        // Ticking an open task today adds 10 points, as the toast reports.
        vm.toggleTask("todo-math-1")
        assertEquals("🎉 获得 10 积分", vm.toastText)
        assertEquals(10, vm.points)
        settle { db { loadCompletionsForDate(today) } == setOf("todo-math-1") && db { loadUserState() }?.points == 10 }

        // Unticking takes the 10 points back, but totalPoints is not reduced and stays at 10.
        vm.toggleTask("todo-math-1")
        assertFalse(vm.tasksForDate(today).single { it.id == "todo-math-1" }.completedToday)
        assertEquals(0, vm.points)
        assertEquals(10, vm.totalPoints)
        settle { db { loadCompletionsForDate(today) }.isEmpty() && db { loadUserState() }?.points == 0 }
    }

    @Test
    fun focusTimerRunsOnOneOpenTask() {
        val vm = restoredViewModel()
        vm.toggleTimer("todo-math-1")
        assertEquals("todo-math-1", vm.runningTaskId)
        // 3,725,000 ms is 3,725 s, or 1 h 2 min 5 s, labelled 01:02:05; 125,000 ms is 2 min 5 s,
        // labelled 02:05 with no hours field. The end time is passed in, so the label does not
        // depend on the clock.
        assertEquals("01:02:05", vm.runningElapsedLabel(vm.runningTaskStartedEpochMs + 3_725_000))
        assertEquals("02:05", vm.runningElapsedLabel(vm.runningTaskStartedEpochMs + 125_000))
        // A second toggle on the running task stops it, after which there is no label.
        vm.toggleTimer("todo-math-1")
        assertNull(vm.runningElapsedLabel())

        vm.toggleTask("habit-english-1")
        // habit-english-1 was just completed, so the timer refuses to start and no task is left
        // running.
        vm.toggleTimer("habit-english-1")
        assertEquals("已完成任务不能开始计时", vm.toastText)
        assertNull(vm.runningTaskId)
    }

    @Test
    fun editedTaskIsSaved() {
        val vm = restoredViewModel()
        // editingTask is set first; updateTask then receives a changed copy that keeps the same
        // id.
        vm.editingTask = vm.tasks.single { it.id == "todo-chinese-1" }
        vm.updateTask(vm.editingTask!!.copy(title = "背诵《静夜思》", est = 25))
        assertEquals("已更新", vm.toastText)
        assertEquals("背诵《静夜思》", vm.tasks.single { it.id == "todo-chinese-1" }.title)
        settle { db { loadTasks() }.single { it.id == "todo-chinese-1" }.est == 25 }
    }

    @Test
    fun deletedTaskLeavesATombstoneForSync() {
        val vm = restoredViewModel()
        vm.deleteTask("todo-math-1")
        assertEquals("已删除", vm.toastText)
        assertTrue(vm.tasks.none { it.id == "todo-math-1" })
        // Deleting removes the row and records the id in deletedTaskIds, so the next sync can
        // report the deletion.
        settle { "todo-math-1" in db { loadPendingSyncBatch() }.deletedTaskIds && db { loadTasks() }.none { it.id == "todo-math-1" } }
    }

    @Test
    fun loggedOutAssistantSuggestsTasksThatAreConfirmedOneByOne() {
        val vm = restoredViewModel()
        // Logged out, the assistant answers at once with three suggested tasks, all of them
        // preselected.
        vm.sendAgentMessage("帮我制定复习计划")
        val message = vm.activeSuggestionMessage!!
        assertEquals(3, message.suggestedTasks.size)
        assertEquals(message.suggestedTasks.map { it.id }.toSet(), message.selectedTaskIds)

        val dropped = message.suggestedTasks.first()
        // Toggling the first suggestion deselects it, leaving two to confirm.
        vm.toggleSuggestedTask(message.id, dropped.id)
        vm.confirmSuggestedTasks(message.id)

        assertEquals("已成功添加 2 条任务", vm.toastText)
        // Confirming clears the active suggestion and marks the message CONFIRMED, and that
        // decision is saved with the stored messages.
        assertNull(vm.activeSuggestionMessageId)
        assertTrue(vm.tasks.none { it.id == dropped.id })
        assertTrue(vm.tasks.map { it.id }.containsAll(message.suggestedTasks.drop(1).map { it.id }))
        assertEquals(AgentDecisionState.CONFIRMED, vm.agentMessages.single { it.id == message.id }.decision)
        settle { AgentMessageStore.load(context).any { it.id == message.id && it.decision == AgentDecisionState.CONFIRMED } }
    }

    @Test
    fun cancellingAnImageRecognitionResetsItQuietly() {
        // The stored token makes the view model logged in for this request.
        SessionPrefs.saveToken(context, "local-token")
        val vm = restoredViewModel()
        // The uploader suspends until it is cancelled, so recognition stays in progress until the
        // test cancels it.
        vm.imageUploader = { _, _ -> awaitCancellation() }
        vm.requestImageTaskSuggestion("识别这张图片", listOf(Uri.parse("file:///sdcard/homework.png")))
        settle { vm.isMediaRecognizing && vm.recognizingImageUri != null }
        assertEquals(MainTab.AGENT, vm.selectedTab)

        // Cancelling ends recognition with no toast and no assistant reply, so the user's prompt
        // stays the last message.
        vm.cancelMediaRecognizing()
        settle { !vm.isMediaRecognizing }
        assertNull(vm.recognizingImageUri)
        assertNull(vm.toastText)
        assertEquals("识别这张图片", vm.agentMessages.last().text)
    }

    @Test
    fun checkInContinuesAStreakFromYesterdayOncePerDay() {
        // The last check-in was yesterday with a streak of 3, so checking in today makes the
        // streak 4.
        saveProgress(points = 0, streak = 3, lastCheckIn = today.minusDays(1))
        val vm = restoredViewModel()
        vm.checkIn()
        assertEquals("打卡成功，已连续 4 天", vm.toastText)
        settle { db { loadUserState() }.let { it?.lastCheckIn == today.toString() && it.streak == 4 } }
        // A second check-in on the same day is refused, and the streak stays at 4.
        vm.checkIn()
        assertEquals("当日已打卡", vm.toastText)
        assertEquals(4, vm.streak)
    }

    @Test
    fun addedWishComesFirstAndIsStored() {
        val vm = restoredViewModel()
        // A new wish goes to the front of the list and is stored with its cost.
        vm.addWish("去游乐园", 800)
        assertEquals("去游乐园", vm.wishes.first().name)
        assertEquals("已添加新愿望：去游乐园", vm.toastText)
        settle { db { loadWishes() }.any { it.name == "去游乐园" && it.cost == 800 } }
    }

    @Test
    fun redeemingAWishSpendsPointsOnlyWhenTheyCoverIt() {
        saveProgress(points = 600)
        val vm = restoredViewModel()
        // From 600 points, redeeming this wish leaves 100, so it costs 500; the wish is then
        // stored as redeemed.
        vm.redeemWish(vm.wishes.single { it.name == "吃一顿大餐" })
        assertEquals("兑换成功：吃一顿大餐", vm.toastText)
        assertEquals(100, vm.points)
        settle {
            db { loadUserState() }?.points == 100 &&
                db { loadWishes() }.single { it.name == "吃一顿大餐" }.status == "redeemed"
        }
        // The remaining 100 points do not cover this wish, so nothing is spent.
        vm.redeemWish(vm.wishes.single { it.name == "买一个乐高" })
        assertEquals("积分不足", vm.toastText)
        assertEquals(100, vm.points)
    }

    @Test
    fun deletedWishLeavesATombstoneForSync() {
        val vm = restoredViewModel()
        val wish = vm.wishes.single { it.name == "看一场电影" }
        // As with tasks, a deleted wish leaves its id in deletedWishIds for the next sync.
        vm.deleteWish(wish)
        assertEquals("已删除愿望：看一场电影", vm.toastText)
        settle { wish.id in db { loadPendingSyncBatch() }.deletedWishIds && db { loadWishes() }.none { it.id == wish.id } }
    }

    @Test
    fun subjectsAreAddedRenamedAndDeleted() {
        val vm = restoredViewModel()
        vm.addSubject("物理", "#3366FF")
        // The view model assigns the id, so the test looks it up by label.
        val id = vm.subjects.single { it.label == "物理" }.id
        settle { db { loadSubjects() }.any { it.id == id && it.label == "物理" } }
        // Renaming and recolouring keep the same id.
        vm.updateSubject(id, "化学", "#112233")
        assertEquals("已更新科目", vm.toastText)
        settle { db { loadSubjects() }.single { it.id == id }.let { it.label == "化学" && it.colorHex == "#112233" } }
        vm.deleteSubject(id)
        settle { db { loadSubjects() }.none { it.id == id } }
        assertTrue(vm.subjects.none { it.id == id })
    }

    @Test
    fun institutionsAreAddedRenamedAndDeleted() {
        val vm = restoredViewModel()
        vm.addInstitution("高思", "#FF8800")
        val id = vm.institutions.single { it.label == "高思" }.id
        settle { db { loadInstitutions() }.any { it.id == id } }
        vm.updateInstitution(id, "卓越", "#008844")
        assertEquals("已更新机构", vm.toastText)
        settle { db { loadInstitutions() }.single { it.id == id }.label == "卓越" }
        vm.deleteInstitution(id)
        settle { db { loadInstitutions() }.none { it.id == id } }
    }

    @Test
    fun statisticsCountCompletionsByTaskType() {
        val vm = restoredViewModel()
        vm.toggleTask("todo-math-1")
        vm.toggleTask("habit-english-1")
        settle { db { loadCompletionsForDate(today) }.size == 2 }
        // The range covers seven days, from today minus 6 through today; each ticked task counts
        // once under its type.
        val counts = runBlocking { vm.loadTaskTypeCompletionCounts(today.minusDays(6), today) }
        assertEquals(mapOf(TaskType.TODO to 1, TaskType.HABIT to 1), counts)
    }
}
