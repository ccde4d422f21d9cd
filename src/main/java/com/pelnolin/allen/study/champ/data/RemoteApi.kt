/*
 * Wraps a JSON-over-HTTP backend for login, profile, check-in, tasks, bulk sync, agent chat and
 * media uploads. Each suspend call builds an org.json body, moves to the IO dispatcher and hands
 * off to one of four blocking helpers. Those helpers open a connection on ApiConfig.baseUrl, write
 * any body, read the reply from the input or error stream, and raise UnauthorizedException on 401
 * or IllegalStateException on any other non-2xx status. Replies become models through parseUser
 * and parseTask, which accept camelCase and snake_case keys and fill defaults for most missing
 * task fields. Task fields go out as lowercase enum names, day numbers 0 = Sunday to 6 = Saturday,
 * and local date-time strings, the same forms the parsers read back. No mutable state is held, and
 * the bearer token is passed into every authenticated call.
 */
package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.model.AgentSuggestion
import com.pelnolin.allen.study.champ.model.DailyQuote
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.sync.LocalSyncRequest
import com.pelnolin.allen.study.champ.sync.RemoteSyncGateway
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton; because it implements RemoteSyncGateway, syncLocalState can also be reached
 * through that interface.
 */
object RemoteApi : RemoteSyncGateway {

    /**
     * The calendar day for a task's times comes from deadline first, then periodStart, and only
     * then the device's current date.
     */
    private fun resolveTaskDate(task: StudyTask): LocalDate =
        task.deadline ?: task.periodStart ?: LocalDate.now()

    /**
     * For a task with no deadline, a set periodStart and a time of 08:30, this yields
     * "<periodStart>T08:30:00", with seconds printed. parseLocalTime accepts this form, so the
     * time reads back unchanged.
     */
    internal fun toIsoLocalDateTime(task: StudyTask, time: LocalTime): String {
        return resolveTaskDate(task).atTime(time).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    }

    /**
     * Both auth reply fields are required: a missing "token" or "user" makes getString or
     * getJSONObject throw JSONException after a 2xx status.
     */
    suspend fun quickLogin(account: String, password: String): SessionInfo = withContext(Dispatchers.IO) {
        val response = postJson("/auth/quick-login", JSONObject().put("account", account).put("password", password))
        return@withContext SessionInfo(response.getString("token"), parseUser(response.getJSONObject("user")))
    }

    suspend fun sendSms(phone: String): JSONObject = withContext(Dispatchers.IO) {
        return@withContext postJson("/auth/sms/send", JSONObject().put("phone", phone))
    }

    suspend fun smsLogin(phone: String, code: String): SessionInfo = withContext(Dispatchers.IO) {
        val response = postJson("/auth/sms/login", JSONObject().put("phone", phone).put("code", code))
        return@withContext SessionInfo(response.getString("token"), parseUser(response.getJSONObject("user")))
    }

    /**
     * org.json's put with a null value removes the key, so a null nickname or avatarUrl is left
     * out of the body rather than sent as JSON null.
     */
    suspend fun wechatLogin(code: String, nickname: String? = null, avatarUrl: String? = null): SessionInfo = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("code", code)
            .put("nickname", nickname)
            .put("avatar_url", avatarUrl)
        val response = postJson("/auth/wechat/login", body)
        return@withContext SessionInfo(response.getString("token"), parseUser(response.getJSONObject("user")))
    }

    /**
     * Partial update: only arguments that are not null become keys, so a call with every optional
     * left null sends an empty object.
     */
    suspend fun updateMe(token: String, role: String? = null, nickname: String? = null, avatarIdx: Int? = null, avatarUrl: String? = null): RemoteUser = withContext(Dispatchers.IO) {
        val body = JSONObject()
        if (role != null) body.put("role", role)
        if (nickname != null) body.put("nickname", nickname)
        if (avatarIdx != null) body.put("avatar_idx", avatarIdx)
        if (avatarUrl != null) body.put("avatar_url", avatarUrl)
        // PATCH goes through requestWithBody, because postJson always uses POST; this call gets
        // the default 45 s read timeout.
        return@withContext parseUser(requestWithBody("/users/me", "PATCH", body, token))
    }

    suspend fun sendPhoneBindingSms(token: String, phone: String): JSONObject = withContext(Dispatchers.IO) {
        return@withContext postJson("/users/me/phone/sms", JSONObject().put("phone", phone), token)
    }

    suspend fun bindPhone(token: String, phone: String, code: String): RemoteUser = withContext(Dispatchers.IO) {
        return@withContext parseUser(postJson("/users/me/phone", JSONObject().put("phone", phone).put("code", code), token))
    }

    suspend fun fetchMe(token: String): RemoteUser = withContext(Dispatchers.IO) {
        return@withContext parseUser(request("/users/me", "GET", token))
    }

    suspend fun checkIn(token: String): RemoteUser = withContext(Dispatchers.IO) {
        // An empty object is still written, since POST connections are opened with output enabled.
        return@withContext parseUser(postJson("/users/me/check-in", JSONObject(), token))
    }

    suspend fun fetchDailyQuote(token: String): DailyQuote = withContext(Dispatchers.IO) {
        val response = request("/quotes/daily", "GET", token)
        // The reply carries the same fields as /daily-quote and is read the same way.
        return@withContext parseDailyQuote(response)
    }

    suspend fun fetchTasks(token: String, type: TaskType? = null): List<StudyTask> = withContext(Dispatchers.IO) {
        // The filter is the lowercase enum name, e.g. TaskType.HABIT gives "/tasks?type=habit",
        // matching what parseTaskType reads.
        val path = if (type == null) "/tasks" else "/tasks?type=${type.name.lowercase()}"
        return@withContext parseTasks(requestArray(path, "GET", token))
    }

    suspend fun createTask(token: String, task: StudyTask): StudyTask = withContext(Dispatchers.IO) {
        // Null task fields drop out of the body (put with null removes the key). dow is encoded
        // day by day, so {MONDAY, FRIDAY} becomes [1,5].
        val body = JSONObject()
            .put("type", task.type.name.lowercase())
            .put("title", task.title)
            .put("subject", task.subject)
            .put("est", task.est)
            .put("deadline", task.deadline?.toString())
            .put("start_time", task.startTime?.let { toIsoLocalDateTime(task, it) })
            .put("end_time", task.endTime?.let { toIsoLocalDateTime(task, it) })
            .put("freq", task.freq?.name?.lowercase())
            .put("dow", task.dow?.let { days -> JSONArray(days.map(::encodeDayOfWeek)) })
            .put("institution", task.institution)
            .put("period_start", task.periodStart?.toString())
            .put("period_end", task.periodEnd?.toString())
        // The lambda's last expression is the result: the task parsed from the server reply, not
        // the argument, so its id is whatever the server returns.
        parseTask(postJson("/tasks", body, token))
    }

    suspend fun toggleTask(token: String, taskId: String): StudyTask = withContext(Dispatchers.IO) {
        // Toggling needs no body fields; the task's new completion state is read from the reply.
        parseTask(postJson("/tasks/$taskId/toggle", JSONObject(), token))
    }

    suspend fun updateTask(token: String, task: StudyTask): StudyTask = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("type", task.type.name.lowercase())
            .put("title", task.title)
            .put("subject", task.subject)
            .put("est", task.est)
            .put("deadline", task.deadline?.toString())
            .put("start_time", task.startTime?.let { toIsoLocalDateTime(task, it) })
            .put("end_time", task.endTime?.let { toIsoLocalDateTime(task, it) })
            .put("freq", task.freq?.name?.lowercase())
            .put("dow", task.dow?.let { days -> JSONArray(days.map(::encodeDayOfWeek)) })
            .put("institution", task.institution)
            .put("period_start", task.periodStart?.toString())
            .put("period_end", task.periodEnd?.toString())
        // The id travels only in the path. Because null fields are omitted, clearing a field such
        // as deadline sends no "deadline" key at all.
        parseTask(requestWithBody("/tasks/${task.id}", "PATCH", body, token))
    }

    suspend fun deleteTask(token: String, taskId: String): JSONObject = withContext(Dispatchers.IO) {
        // The 2xx reply must be a JSON object; an empty body makes the final JSONObject(text) in
        // request throw.
        return@withContext request("/tasks/$taskId", "DELETE", token)
    }

    /**
     * The payload is built on the caller's dispatcher, and only the network call moves to IO.
     */
    override suspend fun syncLocalState(token: String, request: LocalSyncRequest) {
        val payload = JSONObject()
        val userState = request.userState
        // user_state appears only when the request carries one. The four list sections are always
        // sent, as empty arrays if there is nothing to report.
        if (userState != null) {
            payload.put(
                "user_state",
                JSONObject()
                    .put("points", userState.points)
                    .put("total_points", userState.totalPoints)
                    .put("streak", userState.streak)
                    .put("last_check_in", userState.lastCheckIn),
            )
        }
        val tasks = JSONArray()
        // Each upsert's fields are copied as they are, with no enum or date conversion like the
        // one in createTask. completion_dates is wrapped into a JSON array.
        for (task in request.tasksUpsert) {
            tasks.put(
                JSONObject()
                    .put("id", task.id)
                    .put("type", task.type)
                    .put("title", task.title)
                    .put("subject", task.subject)
                    .put("est", task.est)
                    .put("deadline", task.deadline)
                    .put("start_time", task.startTime)
                    .put("end_time", task.endTime)
                    .put("streak", task.streak)
                    .put("freq", task.freq)
                    .put("dow", task.dow)
                    .put("institution", task.institution)
                    .put("period_start", task.periodStart)
                    .put("period_end", task.periodEnd)
                    .put("completion_dates", JSONArray(task.completionDates)),
            )
        }
        payload.put("tasks_upsert", tasks)
        // Deletions are sent as id arrays next to the upserts in the same POST.
        payload.put("deleted_task_ids", JSONArray(request.deletedTaskIds))
        val wishes = JSONArray()
        for (wish in request.wishesUpsert) {
            wishes.put(
                JSONObject()
                    .put("id", wish.id)
                    .put("name", wish.name)
                    .put("cost", wish.cost)
                    .put("status", wish.status)
                    .put("sort_order", wish.sortOrder),
            )
        }
        payload.put("wishes_upsert", wishes)
        payload.put("deleted_wish_ids", JSONArray(request.deletedWishIds))
        // The reply is discarded; a failed sync surfaces only as the exception that postJson
        // throws.
        withContext(Dispatchers.IO) {
            postJson("/sync", payload, token)
        }
    }

    /**
     * Messages keep list order, each pair becoming {"role": first, "content": second}.
     */
    suspend fun chatAgent(token: String, messages: List<Pair<String, String>>): AgentSuggestion = withContext(Dispatchers.IO) {
        val array = JSONArray()
        messages.forEach { (role, content) ->
            array.put(JSONObject().put("role", role).put("content", content))
        }
        val response = postJson("/agent/chat", JSONObject().put("messages", array), token)
        // A missing "reply" becomes an empty string and a missing "tasks" array an empty list, so
        // a bare 2xx object still yields a suggestion.
        AgentSuggestion(response.optString("reply"), parseTasks(response.optJSONArray("tasks") ?: JSONArray()))
    }

    suspend fun fetchOssUploadCredentials(
        token: String,
        mediaType: String,
        fileName: String,
    ): OssUploadCredentials = withContext(Dispatchers.IO) {
        val body = JSONObject().put("media_type", mediaType).put("file_name", fileName)
        val response = postJson("/uploads/oss-credentials", body, token)
        // Both URLs are required; if either key is missing, getString throws JSONException.
        OssUploadCredentials(response.getString("upload_url"), response.getString("file_url"))
    }

    suspend fun extractTasksFromMedia(
        token: String,
        text: String? = null,
        imageUrls: List<String> = emptyList(),
        audioUrls: List<String> = emptyList(),
    ): AgentSuggestion = withContext(Dispatchers.IO) {
        // A null text is omitted, while both URL arrays are always present, possibly empty.
        val body = JSONObject()
            .put("text", text)
            .put("image_urls", JSONArray(imageUrls))
            .put("audio_urls", JSONArray(audioUrls))
        val response = postJson("/agent/extract", body, token)
        AgentSuggestion(response.optString("reply"), parseTasks(response.optJSONArray("tasks") ?: JSONArray()))
    }

    /**
     * For a JSON null value, optString returns the literal text "null", so that text is screened
     * out next to blanks. Missing numbers default to 0, and "id" and "account" are required.
     */
    internal fun parseUser(json: JSONObject): RemoteUser {
        return RemoteUser(
            json.getInt("id"),
            json.getString("account"),
            json.optString("nickname").takeUnless { it.isBlank() || it == "null" },
            json.optString("role").takeUnless { it.isBlank() || it == "null" },
            json.optInt("avatar_idx", 0),
            json.optInt("points", 0),
            json.optInt("streak", 0),
            json.optString("avatar_url").takeUnless { it.isBlank() || it == "null" },
        )
    }

    /**
     * The timeout argument sets only the read timeout, which callers may raise for slow endpoints;
     * the other helpers always use 45 s.
     */
    internal fun postJson(path: String, body: JSONObject, token: String? = null, timeout: Int = 45000): JSONObject {
        val conn = openConnection(path, "POST", token, timeout)
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        val status = conn.responseCode
        // On error statuses errorStream can be null, which leaves text empty, so the fallback
        // messages apply.
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        // 401 is checked before the general range test, so an expired login is raised as its own
        // exception type instead of IllegalStateException.
        if (status == 401) {
            val message = text.extractErrorMessage()
            throw UnauthorizedException(message.ifBlank { "登录态已失效" })
        }
        if (status !in 200..299) {
            // A body {"detail":"bad code"} gives "bad code", a non-JSON body is used as it stands,
            // and {} gives blank, so the fixed fallback text is used.
            val message = text.extractErrorMessage()
            throw IllegalStateException(message.ifBlank { "请求失败" })
        }
        // A 2xx body must be a JSON object; an empty or non-object body throws JSONException here.
        return JSONObject(text)
    }

    /**
     * Same status handling as postJson, but nothing is written; used for GET and DELETE.
     */
    internal fun request(path: String, method: String, token: String? = null): JSONObject {
        val conn = openConnection(path, method, token)
        val status = conn.responseCode
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        if (status == 401) {
            val message = text.extractErrorMessage()
            throw UnauthorizedException(message.ifBlank { "登录态已失效" })
        }
        if (status !in 200..299) {
            val message = text.extractErrorMessage()
            throw IllegalStateException(message.ifBlank { "请求失败" })
        }
        return JSONObject(text)
    }

    /**
     * Like postJson for any method that writes a body, used here for PATCH, with the default
     * timeout.
     */
    internal fun requestWithBody(path: String, method: String, body: JSONObject, token: String? = null): JSONObject {
        val conn = openConnection(path, method, token)
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        val status = conn.responseCode
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        if (status == 401) {
            val message = text.extractErrorMessage()
            throw UnauthorizedException(message.ifBlank { "登录态已失效" })
        }
        if (status !in 200..299) {
            val message = text.extractErrorMessage()
            throw IllegalStateException(message.ifBlank { "请求失败" })
        }
        return JSONObject(text)
    }

    /**
     * Same checks as request, but the success body must be a top-level JSON array.
     */
    internal fun requestArray(path: String, method: String, token: String? = null): JSONArray {
        val conn = openConnection(path, method, token)
        val status = conn.responseCode
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        if (status == 401) {
            val message = text.extractErrorMessage()
            throw UnauthorizedException(message.ifBlank { "登录态已失效" })
        }
        if (status !in 200..299) {
            val message = text.extractErrorMessage()
            throw IllegalStateException(message.ifBlank { "请求失败" })
        }
        return JSONArray(text)
    }

    /**
     * Connect timeout is fixed at 10 s; only the read timeout varies.
     */
    internal fun openConnection(path: String, method: String, token: String? = null, timeout: Int = 45000): HttpURLConnection {
        return (URL(ApiConfig.baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10000
            readTimeout = timeout
            doInput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            // Output is enabled only for POST and PATCH, the methods whose helpers write a body.
            if (method == "POST" || method == "PATCH") doOutput = true
        }
    }

    internal fun parseTasks(array: JSONArray): List<StudyTask> {
        // Order is kept, and an element that is not an object makes getJSONObject throw, which
        // fails the whole list.
        return (0 until array.length()).map { index -> parseTask(array.getJSONObject(index)) }
    }

    /**
     * Most fields fall back instead of failing: no id gives a random UUID, no title the fixed
     * default, and no est 30. completedToday falls back to "is_completed", then false. For each
     * field the camelCase key wins over the snake_case one.
     */
    internal fun parseTask(item: JSONObject): StudyTask {
        // subject and institution may arrive as nested objects; their "name" serves as a candidate
        // when the flat value is missing or blank.
        val subject = item.optJSONObject("subject")
        val institution = item.optJSONObject("institution")
        return StudyTask(
            id = item.opt("id")?.toString() ?: UUID.randomUUID().toString(),
            type = parseTaskType(item.optString("type")),
            title = item.optString("title", "新任务"),
            subject = parseSubject(item.optString("subject"), subject?.optString("name"), item.optString("title")),
            est = item.optInt("est", 30),
            completedToday = item.optBoolean("completedToday", item.optBoolean("is_completed", false)),
            deadline = parseLocalDate(item.optNullableString("deadline") ?: item.optNullableString("due_date")),
            startTime = parseLocalTime(item.optNullableString("startTime") ?: item.optNullableString("start_time")),
            endTime = parseLocalTime(item.optNullableString("endTime") ?: item.optNullableString("end_time")),
            streak = if (item.has("streak")) item.optInt("streak") else null,
            freq = parseFreq(item.optNullableString("freq") ?: item.optNullableString("frequency")),
            dow = parseDow(item.optJSONArray("dow") ?: item.optJSONArray("dow_list"), item.optNullableString("dow")),
            institution = item.optNullableString("institution") ?: institution?.optString("name"),
            periodStart = parseLocalDate(item.optNullableString("periodStart") ?: item.optNullableString("period_start")),
            periodEnd = parseLocalDate(item.optNullableString("periodEnd") ?: item.optNullableString("period_end")),
        )
    }

    /**
     * Returns null for a missing key, a JSON null or a blank value, so the `?:` chains in
     * parseTask move on to the next key.
     */
    internal fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).takeIf { it.isNotBlank() }
    }

    private fun parseTaskType(value: String?): TaskType {
        return when (value?.lowercase()) {
            "habit" -> TaskType.HABIT
            "course" -> TaskType.COURSE
            else -> TaskType.TODO
        }
    }

    // Picks the first non-blank candidate and maps it to a subject name, defaulting to 理综.
    private fun parseSubject(vararg values: String?): String {
        // Checks run in order on the lowercased text and match substrings, so "Advanced Math"
        // gives 数学, and text naming two subjects takes the earlier branch.
        val raw = values.firstOrNull { !it.isNullOrBlank() }?.lowercase().orEmpty()
        return when {
            "math" in raw || "数学" in raw -> "数学"
            "chinese" in raw || "语文" in raw -> "语文"
            "english" in raw || "英语" in raw -> "英语"
            "history" in raw || "历史" in raw -> "历史"
            else -> "理综"
        }
    }

    /**
     * Only "daily" and "weekday" are recognised, ignoring case; anything else means no frequency.
     */
    private fun parseFreq(value: String?): TaskFreq? {
        return when (value?.lowercase()) {
            "daily" -> TaskFreq.DAILY
            "weekday" -> TaskFreq.WEEKDAY
            else -> null
        }
    }

    // Days come as 0 = Sunday .. 6 = Saturday, from a JSON array and/or a comma-separated string.
    private fun parseDow(array: JSONArray?, fallback: String? = null): Set<DayOfWeek>? {
        val values = mutableListOf<Int>()
        if (array != null) {
            // Array entries that are not integers become -1 and are dropped by decodeDayOfWeek.
            for (index in 0 until array.length()) values += array.optInt(index, -1)
        }

        if (fallback != null) {
            // Tokens that are not integers are skipped; values from the array and from the string
            // are merged.
            fallback.split(',').map { it.trim() }.forEach { token ->
                token.toIntOrNull()?.let { values += it }
            }
        }

        // Out-of-range numbers are dropped and the set removes repeats, so [1,1,8] gives {MONDAY};
        // nothing usable gives null, not an empty set.
        val dows = values.mapNotNull(::decodeDayOfWeek).toSet()
        return dows.ifEmpty { null }
    }

    private fun decodeDayOfWeek(raw: Int): DayOfWeek? {
        return when (raw) {
            0 -> DayOfWeek.SUNDAY
            1 -> DayOfWeek.MONDAY
            2 -> DayOfWeek.TUESDAY
            3 -> DayOfWeek.WEDNESDAY
            4 -> DayOfWeek.THURSDAY
            5 -> DayOfWeek.FRIDAY
            6 -> DayOfWeek.SATURDAY
            else -> null
        }
    }

    /**
     * Exact inverse of decodeDayOfWeek, so days survive the trip to the server and back.
     */
    internal fun encodeDayOfWeek(day: DayOfWeek): Int = when (day) {
        DayOfWeek.SUNDAY -> 0
        DayOfWeek.MONDAY -> 1
        DayOfWeek.TUESDAY -> 2
        DayOfWeek.WEDNESDAY -> 3
        DayOfWeek.THURSDAY -> 4
        DayOfWeek.FRIDAY -> 5
        DayOfWeek.SATURDAY -> 6
    }

    private fun parseLocalDate(value: String?): LocalDate? {
        if (value.isNullOrBlank()) return null
        // Tried in order: a plain ISO date, then an offset date-time, keeping the date as written
        // in that offset, then the first ten characters. A string shorter than ten characters
        // fails the last step and gives null.
        return runCatching { LocalDate.parse(value) }
            .recoverCatching { java.time.OffsetDateTime.parse(value).toLocalDate() }
            .recoverCatching { LocalDate.parse(value.substring(0, 10)) }
            .getOrNull()
    }

    private fun parseLocalTime(value: String?): LocalTime? {
        if (value.isNullOrBlank()) return null
        // "HH:mm" parses, and so does the full local date-time form that createTask and
        // updateTask send, whose time part is kept. Anything else yields null, with no error.
        return runCatching { LocalTime.parse(value, DateTimeFormatter.ofPattern("HH:mm")) }
            .recoverCatching { java.time.LocalDateTime.parse(value).toLocalTime() }
            .getOrNull()
    }

    /**
     * Exposes the private String extension under a plain function name for callers outside this
     * object.
     */
    internal fun extractErrorMessage(text: String): String = text.extractErrorMessage()

    /**
     * Blank text gives "", parsable JSON gives its "detail" string (empty if absent), and
     * unparsable text is returned as it stands.
     */
    private fun String.extractErrorMessage(): String {
        if (isBlank()) return ""
        return runCatching { JSONObject(this).optString("detail") }
            .getOrDefault(this)
    }
}
