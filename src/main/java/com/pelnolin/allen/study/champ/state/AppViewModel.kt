/*
 * Holds the app's screen state as Compose snapshot state (tasks, per-date completions, profile,
 * points, wishes, agent chat and login form) and turns each user action into an immediate
 * in-memory change followed by background persistence. Mutators update the observable lists on the
 * calling thread, then launch the database work. Task, wish and user-state writes go through the
 * single-threaded writeLane, so a following scheduleLocalSync push starts only after those writes.
 * Construction launches restoreSession, and shares that arrive before restoreLocalState sets
 * sessionRestoreCompleted are queued and later replayed through
 * consumePendingSharedContentIfNeeded. Several remote calls pass UnauthorizedException to
 * handleUnauthorized, which wipes the session and opens the login tab.
 */
package com.pelnolin.allen.study.champ.state

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelnolin.allen.study.champ.data.RemoteApi
import com.pelnolin.allen.study.champ.data.RemoteUser
import com.pelnolin.allen.study.champ.data.SampleData
import com.pelnolin.allen.study.champ.data.SessionPrefs
import com.pelnolin.allen.study.champ.data.UnauthorizedException
import com.pelnolin.allen.study.champ.data.fetchDailyQuote
import com.pelnolin.allen.study.champ.db.LocalRepository
import com.pelnolin.allen.study.champ.model.AgentMessage
import com.pelnolin.allen.study.champ.model.AgentSuggestion
import com.pelnolin.allen.study.champ.model.DailyQuote
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.model.Wish
import com.pelnolin.allen.study.champ.state.loadTaskTypeCompletionCounts as runLoadTaskTypeCompletionCounts
import com.pelnolin.allen.study.champ.sync.LocalSyncCoordinator
import com.pelnolin.allen.study.champ.util.TaskCalendar
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Duration
import java.time.LocalDate
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The two fetcher parameters default to the real network calls. refreshRemoteState and
 * refreshCurrentUser call them only through these parameters, so passing other lambdas changes
 * where the quote and profile come from without touching any other code path.
 */
class AppViewModel(
    internal val context: Context,
    internal val enableRemoteBootstrap: Boolean = true,
    internal val dailyQuoteFetcher: suspend (String?) -> DailyQuote = ::fetchDailyQuote,
    private val currentUserFetcher: suspend (String) -> RemoteUser = RemoteApi::fetchMe,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs a launched block at once when the caller is already on the main thread, so state
     * written at the start of a launch is visible before launch returns.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One thread at a time, in launch order: the writes a push must carry, then the start of that
     * push, so the push reads the database after them. The push's network wait runs off this lane.
     */
    private val writeLane = Dispatchers.IO.limitedParallelism(1)
    /**
     * Holds the image or voice recognition in flight. A new image or voice request cancels it
     * before starting, and cancelMediaRecognizing cancels it and drops the reference.
     */
    private var mediaJob: Job? = null
    internal val localRepo = LocalRepository(context)
    /**
     * The sync coordinator is built on the same repository instance that the writes below use, so
     * a push reads exactly what those writes stored.
     */
    internal val syncCoordinator = LocalSyncCoordinator(localRepo, RemoteApi)

    /**
     * Stores task definitions only. Whether a task is done on a given day lives in completions and
     * is merged in by tasksForDate.
     */
    val tasks = mutableStateListOf<StudyTask>()
    val agentMessages = mutableStateListOf<AgentMessage>()
    var selectedTab by mutableStateOf(MainTab.TASKS)

    /**
     * Backing state for selectedDate, kept separate so the public setter can trigger a load of
     * that date's completions on every assignment.
     */
    private var _selectedDate by mutableStateOf(LocalDate.now())
    var selectedDate: LocalDate
        get() = _selectedDate
        set(value) {
            _selectedDate = value
            loadCompletionsForDate(value)
        }

    /**
     * Maps an ISO date string to the ids of the tasks completed that day. For example,
     * "2024-03-05" maps to {"a","b"} when tasks a and b were ticked that day. A date missing from
     * the map has not been loaded yet.
     */
    internal val completions = mutableStateMapOf<String, Set<String>>()
    /**
     * Placeholder shown while logged out. clearSession restores this same literal.
     */
    var userName by mutableStateOf("点击登录")
    var userRole by mutableStateOf("student")
    var avatarIdx by mutableStateOf(0)
    var avatarUrl by mutableStateOf<String?>(null)
    var avatarBitmap by mutableStateOf<android.graphics.Bitmap?>(null)
    var points by mutableStateOf(0)
    var totalPoints by mutableStateOf(0)
    var streak by mutableStateOf(0)
    var dailyQuote by mutableStateOf<DailyQuote?>(null)
    var runningTaskId by mutableStateOf<String?>(null)
    var lastCheckInDate by mutableStateOf<LocalDate?>(null)
    var toastText by mutableStateOf<String?>(null)
    var toastPersistent by mutableStateOf(false)
    var editingTask by mutableStateOf<StudyTask?>(null)
    /**
     * A value of 0 means no timer is running. runningElapsedLabel checks this as well as
     * runningTaskId.
     */
    var runningTaskStartedEpochMs by mutableLongStateOf(0L)
    /**
     * Bumped after each task add, update, delete or toggle, so observers can tell when to
     * recompute statistics.
     */
    var statsVersion by mutableIntStateOf(0)
        private set
    var agentInputRequestFocus by mutableStateOf(0)
    var activeSuggestionMessageId by mutableStateOf<String?>(null)
    var isMediaRecognizing by mutableStateOf(false)
        internal set
    var recognizingImageUri by mutableStateOf<android.net.Uri?>(null)
        internal set
    /**
     * A share received before session restore finished, kept so it can be replayed once login
     * state is known.
     */
    private data class PendingSharedContent(
        val sharedText: String,
        val imageUris: List<android.net.Uri>,
    )
    /**
     * Holds a single slot, so a second share arriving before restore completes replaces the first
     * one.
     */
    private var pendingSharedContent: PendingSharedContent? = null
    /**
     * Set to true only at the end of restoreLocalState. handleSharedContent queues shares while
     * this is false.
     */
    internal var sessionRestoreCompleted = false
    var authToken by mutableStateOf<String?>(null)
    /**
     * False for a null, empty or whitespace-only token.
     */
    val loggedIn: Boolean
        get() = !authToken.isNullOrBlank()
    var isRemoteAvailable by mutableStateOf(false)
    var loginFlowStep by mutableStateOf(LoginFlowStep.AUTH)
    var loginPhone by mutableStateOf("")
    var loginCode by mutableStateOf("")
    var loginCountdown by mutableIntStateOf(0)
    var selectedLoginRole by mutableStateOf("student")
    var lastLoginMethod by mutableStateOf<com.pelnolin.allen.study.champ.data.LoginMethod?>(null)
    /**
     * Declared as var so the upload and extraction steps can be swapped for other lambdas. The
     * defaults call the upload service with this view model's context, and extractMediaTasks for
     * extraction.
     */
    internal var imageUploader: suspend (String, android.net.Uri) -> String = { token, uri ->
        com.pelnolin.allen.study.champ.services.OssUploadService.uploadImage(context, token, uri)
    }
    internal var mediaTaskExtractor: suspend (String, String?, List<String>, List<String>) -> AgentSuggestion = { token, text, imageUrls, audioUrls ->
        extractMediaTasks(token, text, imageUrls, audioUrls)
    }
    internal var audioUploader: suspend (String, java.io.File) -> String = { token, file ->
        com.pelnolin.allen.study.champ.services.OssUploadService.uploadAudio(context, token, file)
    }
    val wishes = mutableStateListOf<Wish>()
    val subjects = mutableStateListOf<com.pelnolin.allen.study.champ.model.Subject>()
    val institutions = mutableStateListOf<com.pelnolin.allen.study.champ.model.Institution>()

    /**
     * Session restore starts as soon as the object is built, on the main dispatcher.
     */
    init {
        scope.launch {
            restoreSession()
        }
    }

    /**
     * Does nothing when the date is already cached. Otherwise it reads the data on IO and stores
     * the result only if that date is still selected when the read returns, so a slow read for a
     * date the user has left does not fill the map. Two calls made before the first read finishes
     * both start a read.
     */
    internal fun loadCompletionsForDate(date: LocalDate) {
        val key = date.toString()
        if (completions.containsKey(key)) return
        scope.launch {
            val data = withContext(Dispatchers.IO) { runLoadCompletionsForDate(date) }
            if (selectedDate == date) {
                completions[key] = data
            }
        }
    }

    /**
     * Matches a subject by label or key. An unknown subject, or a colorHex that parseColor rejects
     * (it throws IllegalArgumentException, for example on "#12G"), falls back to gray.
     */
    fun getSubjectColor(subjectLabel: String): androidx.compose.ui.graphics.Color {
        val subject = subjects.firstOrNull { it.label == subjectLabel || it.key == subjectLabel }
        return if (subject != null) {
            try {
                androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(subject.colorHex))
            } catch (e: Throwable) {
                androidx.compose.ui.graphics.Color.Gray
            }
        } else {
            androidx.compose.ui.graphics.Color.Gray
        }
    }

    /**
     * Same fallback rules as getSubjectColor, but institutions are matched by label only.
     */
    fun getInstitutionColor(institutionLabel: String): androidx.compose.ui.graphics.Color {
        val inst = institutions.firstOrNull { it.label == institutionLabel }
        return if (inst != null) {
            try {
                androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(inst.colorHex))
            } catch (e: Throwable) {
                androidx.compose.ui.graphics.Color.Gray
            }
        } else {
            androidx.compose.ui.graphics.Color.Gray
        }
    }

    /**
     * The key is the lowercased label, so "Math" gets the key "math". No duplicate check is made.
     * The save runs on IO outside writeLane, and no sync is scheduled afterward.
     */
    fun addSubject(label: String, colorHex: String) {
        val s = com.pelnolin.allen.study.champ.model.Subject(
            key = label.lowercase(),
            label = label,
            colorHex = colorHex
        )
        subjects.add(s)
        scope.launch(Dispatchers.IO) { saveSubject(s) }
    }

    /**
     * An unknown id returns silently with no toast. The key is recomputed from the new label so it
     * stays the lowercase of the label.
     */
    fun updateSubject(id: String, label: String, colorHex: String) {
        val idx = subjects.indexOfFirst { it.id == id }
        if (idx < 0) return
        val updated = subjects[idx].copy(key = label.lowercase(), label = label, colorHex = colorHex)
        subjects[idx] = updated
        scope.launch(Dispatchers.IO) { updateSubjectState(updated) }
        showToast("已更新科目")
    }

    /**
     * Removes every subject with this id from memory, then deletes the stored row on IO.
     */
    fun deleteSubject(id: String) {
        subjects.removeAll { it.id == id }
        scope.launch(Dispatchers.IO) { localRepo.deleteSubject(id) }
    }

    fun addInstitution(label: String, colorHex: String) {
        val inst = com.pelnolin.allen.study.champ.model.Institution(
            label = label,
            colorHex = colorHex
        )
        institutions.add(inst)
        scope.launch(Dispatchers.IO) { saveInstitution(inst) }
    }

    fun updateInstitution(id: String, label: String, colorHex: String) {
        val idx = institutions.indexOfFirst { it.id == id }
        if (idx < 0) return
        val updated = institutions[idx].copy(label = label, colorHex = colorHex)
        institutions[idx] = updated
        scope.launch(Dispatchers.IO) { updateInstitutionState(updated) }
        showToast("已更新机构")
    }

    fun deleteInstitution(id: String) {
        institutions.removeAll { it.id == id }
        scope.launch(Dispatchers.IO) { localRepo.deleteInstitution(id) }
    }

    /**
     * Compares against the device's current date at each read, so the value turns false after
     * midnight without any write.
     */
    val checkedInToday: Boolean
        get() = lastCheckInDate == LocalDate.now()

    /**
     * The default date is read when the function is called. A null type keeps tasks of every type.
     */
    fun activeTasks(date: LocalDate = selectedDate, type: TaskType? = null): List<StudyTask> {
        return tasksForDate(date)
            .filter { type == null || it.type == type }
    }

    /**
     * TaskCalendar decides which tasks occur on the date, and each one is copied with
     * completedToday taken from that date's completions. If the date has not been loaded yet,
     * every task shows as not completed.
     */
    fun tasksForDate(date: LocalDate): List<StudyTask> {
        val key = date.toString()
        val completed = completions[key] ?: emptySet()
        return TaskCalendar.tasksForDate(tasks, date).map { task ->
            task.copy(completedToday = completed.contains(task.id))
        }
    }

    /**
     * Order matters here. The save is queued on writeLane first, and scheduleLocalSync queues its
     * push start on the same lane afterward, so the push reads the database with the new task
     * already in it.
     */
    fun addTask(task: StudyTask) {
        tasks.add(task)
        scope.launch(writeLane) { localRepo.saveTask(task) }
        syncWidgetTasks()
        scheduleLocalSync()
        bumpStatsVersion()
        showToast("已添加 ${task.title}")
    }

    fun addTasks(newTasks: List<StudyTask>) {
        tasks.addAll(newTasks)
        // All tasks are saved in one writeLane job, so the sync queued next waits for the whole
        // batch.
        scope.launch(writeLane) { newTasks.forEach { localRepo.saveTask(it) } }
        syncWidgetTasks()
        scheduleLocalSync()
        bumpStatsVersion()
        showToast("已成功添加 ${newTasks.size} 条任务")
    }

    /**
     * Flips membership in that date's completion set and adjusts points. Example: with points 5,
     * unticking gives max(0, 5-10) = 0. Ticking adds 10 to points and to totalPoints, and
     * unticking never lowers totalPoints.
     */
    fun toggleTask(taskId: String, date: LocalDate = selectedDate) {
        val key = date.toString()
        val completed = completions[key] ?: emptySet()
        val wasCompleted = completed.contains(taskId)
        completions[key] = if (wasCompleted) completed - taskId else completed + taskId
        val delta = if (wasCompleted) -10 else 10
        points = max(0, points + delta)
        if (!wasCompleted) totalPoints += 10
        if (!wasCompleted) {
            showToast("🎉 获得 10 积分")
        }
        // The date and token are captured before the launch, so later tab or login changes cannot
        // redirect this write. The completion and the points reach the server through the sync.
        val token = authToken
        // This runs on IO rather than writeLane. scheduleLocalSync is called only after
        // toggleTaskState returns in the same coroutine, so the push still follows the write.
        scope.launch(Dispatchers.IO) {
            toggleTaskState(taskId, date, !wasCompleted, token)
            scheduleLocalSync()
        }
        syncWidgetTasks()
        bumpStatsVersion()
    }

    /**
     * Replaces the task by id. An id that is not in the list returns without saving, syncing or
     * showing a toast.
     */
    fun updateTask(task: StudyTask) {
        val idx = tasks.indexOfFirst { it.id == task.id }
        if (idx < 0) return
        tasks[idx] = task
        scope.launch(writeLane) { localRepo.saveTask(task) }
        syncWidgetTasks()
        scheduleLocalSync()
        bumpStatsVersion()
        showToast("已更新")
    }

    fun deleteTask(taskId: String) {
        val idx = tasks.indexOfFirst { it.id == taskId }
        if (idx < 0) return
        tasks.removeAt(idx)
        scope.launch(writeLane) { localRepo.deleteTask(taskId) }
        syncWidgetTasks()
        scheduleLocalSync()
        bumpStatsVersion()
        showToast("已删除")
    }

    /**
     * Redeems only when the balance covers the cost. For example, 30 points and a cost of 20 leave
     * 10, while a cost of 40 shows the insufficient-points toast and changes nothing.
     */
    fun redeemWish(wish: Wish) {
        if (points >= wish.cost) {
            points -= wish.cost
            val idx = wishes.indexOfFirst { it.id == wish.id }
            if (idx >= 0) wishes[idx] = wish.copy(status = "redeemed")
            // The user-state write and the wish save are queued on writeLane in this order, and
            // the sync push is queued behind both.
            persistUserStateLocally()
            scope.launch(writeLane) { redeemWishSave() }
            scheduleLocalSync()
            showToast("兑换成功：${wish.name}")
        } else {
            showToast("积分不足")
        }
    }

    fun addWish(name: String, cost: Int) {
        val w = Wish(name = name, cost = cost)
        // New wishes go to the front of the list, index 0.
        wishes.add(0, w)
        scope.launch(writeLane) { addWishSave() }
        scheduleLocalSync()
        showToast("已添加新愿望：$name")
    }

    fun deleteWish(wish: Wish) {
        wishes.removeAll { it.id == wish.id }
        scope.launch(writeLane) { runDeleteWish(wish) }
        scheduleLocalSync()
        showToast("已删除愿望：${wish.name}")
    }

    /**
     * Suspends, so the caller provides the coroutine. It returns silently without a token. The
     * upload and the profile update share one runCatching, so a failure in either step reaches the
     * same onFailure.
     */
    suspend fun updateAvatar(uri: android.net.Uri) {
        val token = authToken ?: return
        showToast("正在上传头像...")
        runCatching {
            val url = com.pelnolin.allen.study.champ.services.OssUploadService.uploadImage(context, token, uri)
            RemoteApi.updateMe(token, avatarUrl = url)
        }.onSuccess { user ->
            applyRemoteProfile(user)
            persistSession()
            showToast("头像更新成功")
        }.onFailure { error ->
            if (handleUnauthorized(error)) return@onFailure
            showToast(userFriendlyErrorMessage(error, "头像更新失败，请稍后再试"))
        }
    }

    /**
     * Reads the cached file synchronously on the calling thread. decodeFile returns null for a
     * missing or corrupt image, and in that case the current bitmap is kept.
     */
    internal fun loadAvatarBitmap(url: String) {
        // Show the cached copy first, then refresh it from the URL
        val localFile = java.io.File(context.cacheDir, "avatar_cache.png")
        if (localFile.exists()) {
            val bitmap = android.graphics.BitmapFactory.decodeFile(localFile.absolutePath)
            if (bitmap != null) avatarBitmap = bitmap
        }

        // Any error in the refresh is swallowed, so the cached or current bitmap stays on screen.
        scope.launch(Dispatchers.IO) {
            try {
                runLoadAvatarBitmap(url, localFile)
            } catch (e: Throwable) {
                // ignore
            }
        }
    }

    /**
     * Name and local session are updated first. The server update runs only when logged in, so a
     * logged-out rename stays local.
     */
    fun updateProfile(newNickname: String) {
        userName = newNickname
        persistSession()
        authToken?.let { token ->
            scope.launch {
                updateProfileState(token, newNickname)
            }
        }
        showToast("资料已更新")
    }

    /**
     * Only one check-in per calendar day is allowed.
     */
    fun checkIn() {
        if (checkedInToday) {
            showToast("当日已打卡")
            return
        }
        // The streak continues only when the last check-in was yesterday. For example, a last
        // check-in yesterday with streak 4 gives 5, while a gap of two days resets it to 1.
        streak = if (lastCheckInDate == LocalDate.now().minusDays(1)) streak + 1 else 1
        lastCheckInDate = LocalDate.now()
        persistUserStateLocally()
        scheduleLocalSync()
        showToast("打卡成功，已连续 $streak 天")
    }

    /**
     * Starting a different task replaces the running one, and calling again with the same id stops
     * it. The completion check uses today's cached set, not the selected date, so a completion
     * that has not been loaded yet does not block the timer.
     */
    fun toggleTimer(taskId: String) {
        val task = tasks.firstOrNull { it.id == taskId } ?: return
        val completedToday = completions[LocalDate.now().toString()]?.contains(taskId) == true
        if (completedToday) {
            showToast("已完成任务不能开始计时")
            return
        }
        if (runningTaskId == taskId) {
            runningTaskId = null
            runningTaskStartedEpochMs = 0L
        } else {
            runningTaskId = taskId
            runningTaskStartedEpochMs = System.currentTimeMillis()
        }
    }

    /**
     * Returns null when no timer runs. Example: 3,725,000 ms elapsed is 1 h 2 m 5 s, which gives
     * "01:02:05", while 125,000 ms gives "02:05". A start time in the future is clamped to zero.
     */
    fun runningElapsedLabel(nowMillis: Long = System.currentTimeMillis()): String? {
        val taskId = runningTaskId
        val startedAt = runningTaskStartedEpochMs
        if (taskId == null || startedAt == 0L) {
            return null
        }
        val elapsed = Duration.ofMillis(nowMillis - startedAt).coerceAtLeast(Duration.ZERO)
        val hours = elapsed.toHours()
        // toMinutesPart/toSecondsPart need API 31; minSdk is 26.
        val minutes = elapsed.toMinutes() % 60
        val seconds = elapsed.seconds % 60
        return if (hours > 0) {
            "%02d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%02d:%02d".format(minutes, seconds)
        }
    }

    /**
     * The import alias is needed because this member has the same name, so an unaliased call would
     * resolve back to this function.
     */
    suspend fun loadTaskTypeCompletionCounts(startDate: LocalDate, endDate: LocalDate): Map<TaskType, Int> {
        return runLoadTaskTypeCompletionCounts(startDate, endDate)
    }

    /**
     * Without a token, the reply comes from local sample suggestions. With one, the whole
     * conversation goes to the server, and any failure other than an expired session falls back
     * locally.
     */
    fun sendAgentMessage(text: String) {
        // Blank input adds nothing to the chat.
        if (text.isBlank()) return
        appendAgentMessage(AgentMessage(fromUser = true, text = text))
        val token = authToken
        if (token == null) {
            handleLocalAgentMessage(text)
            return
        }
        scope.launch {
            // Calls the suspending two-argument overload, not this function.
            sendAgentMessage(token, text)
        }
    }

    /**
     * onComplete runs exactly once, either on an early return or when the request finishes. This
     * request is not stored in mediaJob, so cancelMediaRecognizing does not stop it.
     */
    fun requestMediaTaskSuggestion(
        sourceLabel: String,
        text: String = "",
        imageUrls: List<String> = emptyList(),
        audioUrls: List<String> = emptyList(),
        openInAgent: Boolean = true,
        appendRequestMessage: Boolean = true,
        showDialogOnSuccess: Boolean = true,
        onComplete: (() -> Unit)? = null,
    ) {
        val token = authToken
        if (token == null) {
            showToast("请先登录后再使用图片或语音添加")
            onComplete?.invoke()
            return
        }

        if (openInAgent) {
            selectedTab = MainTab.AGENT
        }

        if (appendRequestMessage) {
            appendAgentMessage(AgentMessage(fromUser = true, text = sourceLabel))
        }
        // Set before the launch, so the UI shows progress even before the request starts.
        isMediaRecognizing = true

        scope.launch {
            runMediaTaskSuggestion(token, text, imageUrls, audioUrls, openInAgent, appendRequestMessage, showDialogOnSuccess, onComplete)
        }
    }

    fun requestImageTaskSuggestion(
        sourceLabel: String,
        imageUris: List<android.net.Uri>,
        extraText: String = "",
        openInAgent: Boolean = true,
        appendRequestMessage: Boolean = true,
        showDialogOnSuccess: Boolean = true,
        onComplete: (() -> Unit)? = null,
    ) {
        val token = authToken
        if (token == null) {
            showToast("请先登录后再使用图片添加")
            onComplete?.invoke()
            return
        }
        // An empty list ends the request with a toast and still runs onComplete once.
        if (imageUris.isEmpty()) {
            showToast("未选择图片")
            onComplete?.invoke()
            return
        }

        if (openInAgent) {
            selectedTab = MainTab.AGENT
        }

        if (appendRequestMessage) {
            appendAgentMessage(AgentMessage(fromUser = true, text = sourceLabel))
        }
        isMediaRecognizing = true
        // Only the first image is kept for the progress preview.
        recognizingImageUri = imageUris.firstOrNull()

        // Only one image or voice recognition runs at a time, so starting a new one cancels the
        // previous job.
        mediaJob?.cancel()
        mediaJob = scope.launch {
            requestImageTaskSuggestion(imageUris, token, extraText, openInAgent, appendRequestMessage, showDialogOnSuccess, onComplete)
        }
    }

    fun requestVoiceTaskSuggestion(
        sourceLabel: String,
        audioFile: java.io.File,
        extraText: String = "",
        openInAgent: Boolean = true,
        appendRequestMessage: Boolean = true,
        showDialogOnSuccess: Boolean = true,
        onComplete: (() -> Unit)? = null,
    ) {
        val token = authToken
        if (token == null) {
            showToast("请先登录后再使用语音添加")
            onComplete?.invoke()
            return
        }

        if (openInAgent) {
            selectedTab = MainTab.AGENT
        }

        if (appendRequestMessage) {
            appendAgentMessage(AgentMessage(fromUser = true, text = sourceLabel))
        }
        isMediaRecognizing = true

        mediaJob?.cancel()
        // Same single-job rule as the image path. This path has no check for an empty audio file.
        mediaJob = scope.launch {
            runVoiceTaskSuggestion(token, audioFile, extraText, openInAgent, appendRequestMessage, showDialogOnSuccess, onComplete)
        }
    }

    /**
     * Text is trimmed first, so whitespace-only text with no images is dropped. Before restore
     * completes, the share is queued instead of processed, because login state is not known yet.
     */
    fun handleSharedContent(
        sharedText: String?,
        imageUris: List<android.net.Uri>,
    ) {
        val normalizedText = sharedText?.trim().orEmpty()
        if (normalizedText.isBlank() && imageUris.isEmpty()) return

        if (!sessionRestoreCompleted) {
            pendingSharedContent = PendingSharedContent(
                sharedText = normalizedText,
                imageUris = imageUris,
            )
            return
        }

        processSharedContent(
            sharedText = normalizedText,
            imageUris = imageUris,
        )
    }

    /**
     * The slot is cleared before processing, so a repeated call cannot replay the same share
     * twice.
     */
    internal fun consumePendingSharedContentIfNeeded() {
        val pending = pendingSharedContent ?: return
        pendingSharedContent = null
        processSharedContent(
            sharedText = pending.sharedText,
            imageUris = pending.imageUris,
        )
    }

    /**
     * Requires a login and otherwise opens the login entry. Images take priority and carry the
     * text along as extra context. Text alone goes through requestMediaTaskSuggestion. Neither
     * path switches to the agent tab or adds a request message, and both show a persistent
     * progress toast.
     */
    private fun processSharedContent(
        sharedText: String,
        imageUris: List<android.net.Uri>,
    ) {
        if (!loggedIn) {
            showToast("请先登录后再通过分享添加任务")
            openProfileEntry()
            return
        }

        if (imageUris.isNotEmpty()) {
            showToast("智能识别中，请稍后", persistent = true)
            requestImageTaskSuggestion(
                sourceLabel = if (imageUris.size > 1) "请从这些分享图片里整理待添加任务" else "请从这张分享图片里整理待添加任务",
                imageUris = imageUris,
                extraText = sharedText,
                openInAgent = false,
                appendRequestMessage = false,
                showDialogOnSuccess = true,
            )
            return
        }

        showToast("智能识别中，请稍后", persistent = true)
        requestMediaTaskSuggestion(
            sourceLabel = "请从这段分享文字里整理待添加任务",
            text = sharedText,
            openInAgent = false,
            appendRequestMessage = false,
            showDialogOnSuccess = true,
        )
    }

    /**
     * Builds a suggestion from SampleData without any network call and shows it like a server
     * reply.
     */
    internal fun handleLocalAgentMessage(text: String) {
        val suggestion = SampleData.fakeAgentSuggestion(text)
        appendSuggestionMessage(suggestion)
    }

    val activeSuggestionMessage: AgentMessage?
        get() = agentMessages.firstOrNull { it.id == activeSuggestionMessageId }

    /**
     * Opens the dialog only for a message that is still pending and has suggested tasks.
     */
    fun openSuggestedTasks(messageId: String) {
        val message = agentMessages.firstOrNull { it.id == messageId } ?: return
        if (message.suggestedTasks.isNotEmpty() && message.decision == com.pelnolin.allen.study.champ.model.AgentDecisionState.PENDING) {
            activeSuggestionMessageId = messageId
        }
    }

    fun closeSuggestedTasks() {
        activeSuggestionMessageId = null
    }

    /**
     * Ignores messages that are not pending, as well as messages with one suggestion or none, so a
     * single suggested task stays selected as appendSuggestionMessage left it. add returns false
     * when the id is present, which turns the call into a remove.
     */
    fun toggleSuggestedTask(messageId: String, taskId: String) {
        val index = agentMessages.indexOfFirst { it.id == messageId }
        if (index < 0) return
        val message = agentMessages[index]
        if (message.decision != com.pelnolin.allen.study.champ.model.AgentDecisionState.PENDING) return
        if (message.suggestedTasks.size <= 1) return
        val nextSelected = message.selectedTaskIds.toMutableSet().apply {
            if (!add(taskId)) remove(taskId)
        }
        updateAgentMessage(index, message.copy(selectedTaskIds = nextSelected))
    }

    /**
     * Acts as a toggle: when every suggestion is selected, this clears the selection, and
     * otherwise it selects all of them. With no suggestions, all() is true and the selection
     * becomes empty.
     */
    fun selectAllSuggestedTasks(messageId: String) {
        val index = agentMessages.indexOfFirst { it.id == messageId }
        if (index < 0) return
        val message = agentMessages[index]
        if (message.decision != com.pelnolin.allen.study.champ.model.AgentDecisionState.PENDING) return
        val allSelected = message.suggestedTasks.all { it.id in message.selectedTaskIds }
        val nextSelected = if (allSelected) emptySet() else message.suggestedTasks.map { it.id }.toSet()
        updateAgentMessage(index, message.copy(selectedTaskIds = nextSelected))
    }

    /**
     * Nothing is added until at least one task is selected. After confirming, the message keeps
     * only the confirmed tasks, so unchecked suggestions disappear from the chat history. addTasks
     * shows its own toast.
     */
    fun confirmSuggestedTasks(messageId: String) {
        val index = agentMessages.indexOfFirst { it.id == messageId }
        if (index < 0) return
        val message = agentMessages[index]
        val confirmedTasks = message.suggestedTasks.filter { it.id in message.selectedTaskIds }
        if (confirmedTasks.isEmpty()) {
            showToast("请至少选择一个任务")
            return
        }

        addTasks(confirmedTasks)
        updateAgentMessage(
            index,
            message.copy(
                suggestedTasks = confirmedTasks,
                selectedTaskIds = confirmedTasks.map { task -> task.id }.toSet(),
                decision = com.pelnolin.allen.study.champ.model.AgentDecisionState.CONFIRMED,
            ),
        )
        if (activeSuggestionMessageId == messageId) {
            activeSuggestionMessageId = null
        }
    }

    /**
     * Marks the message cancelled without touching tasks, and closes the dialog if it was showing
     * this message.
     */
    fun cancelSuggestedTasks(messageId: String) {
        val index = agentMessages.indexOfFirst { it.id == messageId }
        if (index < 0) return
        updateAgentMessage(
            index,
            agentMessages[index].copy(decision = com.pelnolin.allen.study.champ.model.AgentDecisionState.CANCELLED),
        )
        if (activeSuggestionMessageId == messageId) {
            activeSuggestionMessageId = null
        }
    }

    fun cancelMediaRecognizing() {
        mediaJob?.cancel()
        mediaJob = null
        // The flags are cleared at once rather than waiting for the cancelled coroutine to finish.
        isMediaRecognizing = false
        recognizingImageUri = null
    }

    fun dismissToast() {
        toastText = null
        toastPersistent = false
    }

    /**
     * A new toast replaces the current one. The persistent flag resets on dismissToast or on the
     * next non-persistent toast.
     */
    fun showToast(message: String, persistent: Boolean = false) {
        toastText = message
        toastPersistent = persistent
    }

    fun openProfileEntry() {
        // Logged-in users go to the profile tab and everyone else to the login tab.
        selectedTab = if (loggedIn) MainTab.PROFILE else MainTab.LOGIN
    }

    fun startWechatLogin() {
        // A non-null result is a message to show the user, and null means no toast is shown.
        val msg = com.pelnolin.allen.study.champ.services.WechatAuthManager.startLogin(context)
        msg?.let { showToast(it) }
    }

    fun handleWechatAuthCode(code: String) {
        scope.launch {
            runHandleWechatAuthCode(code)
        }
    }

    /**
     * A trimmed 11-digit number is required. Unauthorized errors are ignored silently. An
     * IOException shows the network toast. A non-IO error whose message contains "频繁" shows the
     * rate-limit toast, and any other error shows the not-registered toast. The countdown starts
     * only after a successful send.
     */
    fun sendLoginCode() {
        val phone = loginPhone.trim()
        if (!looksLikePhoneNumber(phone)) {
            showToast("请输入正确的手机号")
            return
        }
        scope.launch {
            runCatching {
                RemoteApi.sendSms(phone)
            }.onSuccess {
                startLoginCountdown()
                showToast("验证码已发送")
            }.onFailure { error ->
                if (error is UnauthorizedException) return@onFailure
                if (error is IOException) {
                    showToast("网络异常，请重试")
                } else {
                    val message = if (error.message?.contains("频繁") == true) {
                        "发送过于频繁，请稍后再试"
                    } else {
                        "未找到对应用户，请先去微信授权登录"
                    }
                    showToast(message)
                }
            }
        }
    }

    /**
     * Validates the trimmed phone (exactly 11 digits) and the code (at least 4 characters) before
     * calling the suspending overload.
     */
    fun loginWithSms() {
        val phone = loginPhone.trim()
        val code = loginCode.trim()
        if (!looksLikePhoneNumber(phone)) {
            showToast("请输入正确的手机号")
            return
        }
        if (code.length < 4) {
            showToast("请输入验证码")
            return
        }
        scope.launch {
            loginWithSms(phone, code)
        }
    }

    /**
     * Binding needs an existing session token in addition to a valid phone number.
     */
    fun sendBindPhoneCode() {
        val token = authToken ?: run {
            showToast("请先登录")
            return
        }
        val phone = loginPhone.trim()
        if (!looksLikePhoneNumber(phone)) {
            showToast("请输入正确的手机号")
            return
        }
        scope.launch {
            sendBindPhoneCode(token, phone)
        }
    }

    /**
     * Same validation as loginWithSms, plus a required token. The bind runs with the token
     * captured here.
     */
    fun bindPhoneAfterWechat() {
        val token = authToken ?: run {
            showToast("请先登录")
            return
        }
        val phone = loginPhone.trim()
        val code = loginCode.trim()
        if (!looksLikePhoneNumber(phone)) {
            showToast("请输入正确的手机号")
            return
        }
        if (code.length < 4) {
            showToast("请输入验证码")
            return
        }
        scope.launch {
            bindPhoneAfterWechatWork(token, phone, code)
        }
    }

    fun chooseStudentRole() {
        selectedLoginRole = "student"
    }

    /**
     * The parent role cannot be selected, so selectedLoginRole stays unchanged.
     */
    fun chooseParentRole() {
        showToast("家长端敬请期待")
    }

    internal fun bootstrapRemote() {
        scope.launch {
            bootstrapRemoteWork()
        }
    }

    /**
     * onFailure is inline, so return false exits this function, which returns false only after
     * handleUnauthorized has cleared the session. Any other quote failure is ignored, and the user
     * refresh still runs.
     */
    internal suspend fun refreshRemoteState(token: String): Boolean {
        runCatching { dailyQuoteFetcher(token) }.onSuccess { daily ->
            dailyQuote = daily
            withContext(Dispatchers.IO) {
                persistDailyQuote(daily)
            }
        }.onFailure { error ->
            if (handleUnauthorized(error)) return false
        }

        return refreshCurrentUser(token)
    }

    /**
     * isRemoteAvailable becomes true only when the fetch succeeds. A non-auth failure leaves it
     * unchanged but still returns true.
     */
    private suspend fun refreshCurrentUser(token: String): Boolean {
        runCatching { currentUserFetcher(token) }.onSuccess { user ->
            applyRemoteProfile(user)
            persistSession()
            isRemoteAvailable = true
        }.onFailure { error ->
            if (handleUnauthorized(error)) return false
        }
        return true
    }

    /**
     * A null nickname or role keeps the current value, while avatarIdx is always overwritten. The
     * bitmap reloads only for a non-null URL that differs from the current one, which avoids
     * downloading the same avatar again.
     */
    internal fun applyRemoteProfile(user: com.pelnolin.allen.study.champ.data.RemoteUser) {
        userName = user.nickname ?: userName
        userRole = user.role ?: userRole
        avatarIdx = user.avatarIdx
        if (user.avatarUrl != null && user.avatarUrl != avatarUrl) {
            avatarUrl = user.avatarUrl
            loadAvatarBitmap(user.avatarUrl)
        }
    }

    fun monthMatrix(anchor: LocalDate = selectedDate): List<LocalDate> = TaskCalendar.monthMatrix(anchor)

    fun dateLabel(date: LocalDate): String = TaskCalendar.dateLabel(date)

    /**
     * Unparseable or null inputs are ignored. MainTab.valueOf throws on an unknown name, and
     * runCatching absorbs it. The date goes through the selectedDate setter, so its completions
     * load too.
     */
    fun applyExternalSelection(tabName: String?, dateString: String?) {
        val date = runCatching { dateString?.let(LocalDate::parse) }.getOrNull()
        if (date != null) selectedDate = date
        val tab = runCatching { tabName?.let(MainTab::valueOf) }.getOrNull()
        if (tab != null) selectedTab = tab
    }

    val currentRunningTask: StudyTask?
        get() = tasks.firstOrNull { it.id == runningTaskId }

    internal fun syncWidgetTasks() {
        // The list is copied before the launch, so the widget gets the tasks as they were at this
        // call.
        val snapshot = tasks.toList()
        scope.launch(Dispatchers.IO) {
            com.pelnolin.allen.study.champ.services.TaskWidgetManager.updateTasks(context, snapshot)
        }
    }

    /**
     * Every append and every in-place update saves the whole message list.
     */
    private fun appendAgentMessage(message: AgentMessage) {
        agentMessages.add(message)
        persistAgentMessages()
    }

    private fun updateAgentMessage(index: Int, message: AgentMessage) {
        agentMessages[index] = message
        persistAgentMessages()
    }

    /**
     * Every suggested task starts out selected. The dialog opens only when showDialog is true and
     * there is at least one task.
     */
    internal fun appendSuggestionMessage(suggestion: AgentSuggestion, showDialog: Boolean = true) {
        val msg = AgentMessage(
            fromUser = false,
            text = suggestion.reply,
            suggestedTasks = suggestion.addedTasks,
            selectedTaskIds = suggestion.addedTasks.map { it.id }.toSet(),
        )
        appendAgentMessage(msg)
        if (showDialog && suggestion.addedTasks.isNotEmpty()) {
            activeSuggestionMessageId = msg.id
        }
    }

    internal fun persistAgentMessages() {
        val snapshot = agentMessages.toList()
        // Saved from the main thread, so the saves land in call order; SharedPreferences writes to
        // disk in the background.
        scope.launch {
            persistAgentMessages(snapshot)
        }
    }

    /**
     * Tasks, wishes and messages are loaded by restoreSession before this runs. The profile is
     * restored only when a token is stored. The flag is set last, so shares arriving before this
     * point are queued.
     */
    internal suspend fun restoreLocalState() {
        // The three reads run one after another on IO, and the results are applied together on
        // Main.
        val restoredToken = withContext(Dispatchers.IO) { loadToken() }
        val savedLoginMethod = withContext(Dispatchers.IO) { loadSavedLoginMethod() }
        val storedState = withContext(Dispatchers.IO) { loadStoredUserState() }
        withContext(Dispatchers.Main) {
            applyRestoredState(savedLoginMethod, storedState, restoredToken)
            // Copies the restored role into the login selection only when a token was restored.
            restoredToken?.let {
                selectedLoginRole = userRole
            }
        }

        val quote = withContext(Dispatchers.IO) { loadTodayQuote() }
        withContext(Dispatchers.Main) {
            dailyQuote = quote
            sessionRestoreCompleted = true
        }
    }

    private fun bumpStatsVersion() {
        statsVersion += 1
    }

    /**
     * The token is written to prefs synchronously. The user state is saved with syncStatus null
     * instead of the default "pending".
     */
    internal fun persistSession() {
        val token = authToken ?: return
        SessionPrefs.saveToken(context, token)
        persistUserStateLocally(null)
    }

    /**
     * The token is captured at call time, so a later logout does not change which session this
     * write belongs to.
     */
    private fun persistUserStateLocally(syncStatus: String? = "pending") {
        val token = authToken
        scope.launch(writeLane) {
            persistUserStateLocally(token, syncStatus)
        }
    }

    /**
     * Without a token, no push is scheduled. The outer job waits for earlier writes on writeLane,
     * then starts the push on IO and returns, so the network wait does not block the lane.
     */
    internal fun scheduleLocalSync() {
        val token = authToken ?: return
        scope.launch(writeLane) {
            scope.launch(Dispatchers.IO) { scheduleLocalSync(token) }
        }
    }

    internal fun updateLastLoginMethod(method: com.pelnolin.allen.study.champ.data.LoginMethod) {
        lastLoginMethod = method
        // Kept in memory and saved to prefs immediately.
        SessionPrefs.saveLastLoginMethod(context, method)
    }

    /**
     * clearSession is called without the redirect, so logging out lands on the tasks tab instead
     * of login.
     */
    fun logout() {
        clearSession()
        selectedTab = MainTab.TASKS
    }

    /**
     * Resets profile, points, streak and login form in memory and clears prefs synchronously.
     * Stored session data is cleared on IO. The agent chat is replaced with the SampleData
     * greeting messages, which are then persisted.
     */
    private fun clearSession(redirectToLogin: Boolean = false) {
        authToken = null
        userName = "点击登录"
        userRole = "student"
        points = 0
        totalPoints = 0
        streak = 0
        avatarIdx = 0
        avatarUrl = null
        avatarBitmap = null
        lastCheckInDate = null
        loginFlowStep = LoginFlowStep.AUTH
        loginCode = ""
        if (redirectToLogin) {
            selectedTab = MainTab.LOGIN
        }
        SessionPrefs.clear(context)
        scope.launch(Dispatchers.IO) {
            clearSessionData()
        }
        agentMessages.clear()
        agentMessages.addAll(SampleData.initialAgentMessages.map { text -> AgentMessage(fromUser = false, text = text) })
        persistAgentMessages()
    }

    /**
     * Starts at 60 and decreases by one each second until it reaches 0.
     */
    internal fun startLoginCountdown() {
        loginCountdown = 60
        scope.launch {
            while (loginCountdown > 0) {
                delay(1_000)
                loginCountdown -= 1
            }
        }
    }

    /**
     * Requires exactly 11 characters, all digits: "12345678901" passes, while "+8612345678901" and
     * "1234567890" fail. Char.isDigit also accepts non-ASCII digits.
     */
    internal fun looksLikePhoneNumber(value: String): Boolean =
        value.length == 11 && value.all { it.isDigit() }

    /**
     * Requires a session. Choosing parent only shows a toast. Otherwise the role is set to student
     * locally before the remote step runs.
     */
    internal fun finalizeLoginRoleSelection() {
        val token = authToken ?: return
        if (selectedLoginRole == "parent") {
            showToast("家长端敬请期待")
            return
        }
        userRole = "student"
        selectedTab = MainTab.TASKS
        loginFlowStep = LoginFlowStep.AUTH
        scope.launch {
            runFinalizeLoginRoleSelection(token)
        }
    }

    /**
     * The order matters: UnknownHostException and SocketTimeoutException are IOException
     * subclasses, so they must be matched before the general IOException branch.
     */
    fun userFriendlyErrorMessage(error: Throwable, fallback: String): String {
        return when (error) {
            is UnauthorizedException -> "登录态已失效，请重新登录"
            is UnknownHostException, is SocketTimeoutException -> "网络异常，请检查网络后重试"
            is IOException -> "服务暂时不可用，请稍后再试"
            else -> fallback
        }
    }

    /**
     * Returns false for any other error and leaves it to the caller. For an UnauthorizedException
     * it clears the session, redirects to login, shows the server's message or a default one, and
     * returns true.
     */
    internal fun handleUnauthorized(error: Throwable): Boolean {
        if (error !is UnauthorizedException) return false
        clearSession(redirectToLogin = true)
        showToast(error.message ?: "登录态已失效，请重新登录")
        return true
    }

}
