// A stand-in for the app's backend (https://studyapp.example/api) and its object storage, which
// can't be had here. One small HTTPS server on this machine's port 443 with the certificate that
// build-support/stub-certs.sh makes at build time, plus the upload host on plain HTTP port 8080;
// the app reaches both through settings alone (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore).
// It serves just the paths the app calls, keeps its state in memory and computes every answer from
// the request: SMS codes are made per phone and printed, the assistant (a plain stand-in for the AI
// service) turns each line or clause of the text it is sent into a task, and uploads are stored and
// served back.
package com.pelnolin.allen.study.champ.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object BackendStub {
    private const val ORIGIN = "https://studyapp.example"
    // The object storage the upload credentials point at: plain HTTP, as the OSS client takes it.
    private const val STORAGE = "http://oss.studyapp.example:8080"
    private const val BUCKET = "media"
    private const val JSON = "application/json; charset=utf-8"

    // Robolectric loads this class once per sandbox; the server and what tests read live in one
    // JVM-wide map of JDK types, so every copy sees the same server, codes and syncs.
    @Suppress("UNCHECKED_CAST")
    private val shared = System.getProperties().computeIfAbsent("backend.stub") { ConcurrentHashMap<String, Any>() } as MutableMap<String, Any>
    @Suppress("UNCHECKED_CAST")
    private val codes = shared.getOrPut("smsCodes") { ConcurrentHashMap<String, String>() } as MutableMap<String, String>
    @Suppress("UNCHECKED_CAST")
    private val synced = shared.getOrPut("synced") { CopyOnWriteArrayList<String>() } as MutableList<String>

    private class User(val id: Int, var account: String) {
        var nickname: String? = null
        var role: String? = null
        var avatarIdx = 0
        var avatarUrl: String? = null
        var points = 0
        var streak = 0
    }

    private class Refusal(val status: Int, detail: String) : Exception(detail)

    private val ids = AtomicInteger()
    private val users = ConcurrentHashMap<String, User>() // by account
    private val tokens = ConcurrentHashMap<String, User>()
    private val uploadTokens = ConcurrentHashMap<String, String>() // object key -> security token
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>() // object key -> type, bytes

    /** Starts the server once per JVM; later calls return at once. */
    fun start(): BackendStub {
        AndroidHttp.install()
        synchronized(shared) { if (shared["server"] == null) shared["server"] = serve() }
        return this
    }

    /** The SMS code last made for [phone] and not yet used, as printed on the console. */
    fun smsCode(phone: String): String? = codes[phone]

    /** The bodies POST /sync received, oldest first, as JSON text. */
    val syncBodies: List<String> get() = synced.toList()

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        Thread.currentThread().join()
    }

    private fun serve(): HttpsServer {
        // The server's key store lies beside the trust store that the settings name.
        val trustStore = System.getProperty("javax.net.ssl.trustStore") ?: "target/stub/truststore.jks"
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(File(trustStore).absoluteFile.parentFile, "server.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        val threads = Executors.newCachedThreadPool { Thread(it, "backend-stub").apply { isDaemon = true } }
        val storage = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0)
        storage.executor = threads
        storage.createContext("/") { exchange -> try { handle(exchange, ::store) } finally { exchange.close() } }
        storage.start()
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = threads
        server.createContext("/") { exchange -> try { handle(exchange, ::route) } finally { exchange.close() } }
        server.start()
        println("backend stand-in: serving $ORIGIN/api on port 443 and $STORAGE")
        return server
    }

    private fun handle(exchange: HttpExchange, route: (HttpExchange) -> Any) {
        val (status, type, bytes) = try {
            when (val reply = route(exchange)) {
                is Pair<*, *> -> Triple(200, reply.first as String, reply.second as ByteArray)
                else -> Triple(200, JSON, reply.toString().toByteArray())
            }
        } catch (e: Exception) {
            val status = when (e) { is Refusal -> e.status; is JSONException -> 422; else -> 500 }
            Triple(status, JSON, JSONObject().put("detail", e.message ?: "请求失败").toString().toByteArray())
        }
        println("backend stand-in: ${exchange.requestMethod} ${exchange.requestURI.path} -> $status")
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path.startsWith("/files/")) {
            return files[path.removePrefix("/files/")] ?: throw Refusal(404, "Not Found")
        }
        if (!path.startsWith("/api/")) throw Refusal(404, "Not Found")
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        // The JVM's HttpURLConnection cannot send PATCH; a POST may name it in X-HTTP-Method-Override.
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        return when ("$method ${path.removePrefix("/api")}") {
            "POST /auth/sms/send" -> sendCode(body.getString("phone"))
            "POST /auth/sms/login" -> session(users.computeIfAbsent(checkCode(body)) { phone ->
                // A new phone account is named after the phone's last four digits.
                User(ids.incrementAndGet(), phone).apply { nickname = "用户" + phone.takeLast(4) }
            })
            "POST /auth/wechat/login" -> wechatLogin(body)
            "GET /users/me" -> user(exchange).json()
            "PATCH /users/me" -> update(user(exchange), body).json()
            "POST /users/me/phone/sms" -> user(exchange).let { sendCode(body.getString("phone")) }
            "POST /users/me/phone" -> bindPhone(user(exchange), checkCode(body)).json()
            "GET /daily-quote" -> quote(LocalDate.now())
            "POST /sync" -> sync(user(exchange), text.ifBlank { "{}" }, body)
            "POST /agent/chat" -> user(exchange).let { chat(body.getJSONArray("messages")) }
            "POST /agent/extract" -> user(exchange).let { extract(body) }
            "POST /media/oss-sts" -> user(exchange).let { uploadCredentials(body.getString("media_type"), body.getString("file_name")) }
            else -> throw Refusal(404, "Not Found")
        }
    }

    private fun user(exchange: HttpExchange): User {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return token?.let(tokens::get) ?: throw Refusal(401, "登录已过期，请重新登录")
    }

    private fun User.json() = JSONObject()
        .put("id", id).put("account", account).put("nickname", nickname).put("role", role)
        .put("avatar_idx", avatarIdx).put("avatar_url", avatarUrl).put("points", points).put("streak", streak)

    private fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return JSONObject().put("token", token).put("user", user.json())
    }

    private fun sendCode(phone: String): JSONObject {
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[phone] = code
        println("backend stand-in: SMS code for $phone is $code")
        return JSONObject().put("sent", true)
    }

    /** Refuses a code that was not made for the phone; a code works once. Returns the phone. */
    private fun checkCode(body: JSONObject): String {
        val phone = body.getString("phone")
        if (!codes.remove(phone, body.optString("code"))) throw Refusal(400, "验证码错误或已过期")
        return phone
    }

    // The WeChat code stands for the WeChat account; its user has no phone until one is bound.
    private fun wechatLogin(body: JSONObject): JSONObject {
        val user = users.computeIfAbsent("wx_" + body.getString("code")) { User(ids.incrementAndGet(), it) }
        if (user.nickname == null) user.nickname = body.optString("nickname").ifBlank { "微信用户" }
        if (user.avatarUrl == null) user.avatarUrl = body.optString("avatar_url").ifBlank { null }
        return session(user)
    }

    private fun bindPhone(user: User, phone: String): User {
        users.remove(user.account)
        user.account = phone
        users[phone] = user
        return user
    }

    private fun update(user: User, body: JSONObject): User {
        if (body.has("role")) user.role = body.getString("role")
        if (body.has("nickname")) user.nickname = body.getString("nickname")
        if (body.has("avatar_idx")) user.avatarIdx = body.getInt("avatar_idx")
        if (body.has("avatar_url")) user.avatarUrl = body.getString("avatar_url")
        return user
    }

    // Keeps what it receives; the user's points and streak follow the pushed user state.
    private fun sync(user: User, text: String, body: JSONObject): JSONObject {
        synced += text
        body.optJSONObject("user_state")?.let { state ->
            user.points = state.optInt("points", user.points)
            user.streak = state.optInt("streak", user.streak)
        }
        return JSONObject().put("ok", true)
    }

    private class Idiom(val idiom: String, val pinyin: String, val breakdown: String, val explanation: String, val example: String, val source: String)

    private val idioms = listOf(
        Idiom("温故知新", "[ wēn gù zhī xīn ]", "温：温习；故：旧的知识；知：领悟；新：新的体会。",
            "温习学过的知识，从中得到新的理解和体会。", "每晚把当天的笔记再看一遍，温故知新，考前心里就有底了。",
            "《论语·为政》：“温故而知新，可以为师矣。”"),
        Idiom("锲而不舍", "[ qiè ér bù shě ]", "锲：雕刻；而：连词；不：不；舍：停止、放弃。",
            "不停地雕刻，比喻有恒心、有毅力，坚持到底。", "背单词要锲而不舍，每天坚持二十个，一学期下来就很可观。",
            "《荀子·劝学》：“锲而舍之，朽木不折；锲而不舍，金石可镂。”"),
        Idiom("学而不厌", "[ xué ér bù yàn ]", "学：学习；而：连词；不：不；厌：满足。",
            "学习总感到不满足，形容非常好学。", "他学而不厌，遇到不会的题总要弄明白才罢休。",
            "《论语·述而》：“默而识之，学而不厌，诲人不倦，何有于我哉？”"),
    )

    // The idiom of a day is picked by the date; its picture is a plain placeholder, stored as an upload.
    private fun quote(date: LocalDate): JSONObject {
        val idiom = idioms[(date.toEpochDay() % idioms.size).toInt()]
        val imageKey = "daily-quote/$date.png"
        files.computeIfAbsent(imageKey) { "image/png" to placeholderPng() }
        return JSONObject()
            .put("quote_date", date.toString()).put("title", "每日成语").put("idiom", idiom.idiom)
            .put("pinyin", idiom.pinyin).put("sentiment", "褒义").put("character_breakdown", idiom.breakdown)
            .put("explanation", idiom.explanation).put("example", idiom.example).put("source", idiom.source)
            .put("detail", "${idiom.explanation}例句：${idiom.example}").put("image_url", "$ORIGIN/files/$imageKey")
            .put("source_model", "backend-stub")
    }

    private fun placeholderPng(): ByteArray {
        val image = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x4A78C2); fillRect(0, 0, 320, 180); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun chat(messages: JSONArray): JSONObject {
        val last = (messages.length() - 1 downTo 0).map(messages::getJSONObject).firstOrNull { it.optString("role") == "user" }
        val text = last?.optString("content").orEmpty()
        val tasks = tasksFrom(text)
        val reply = if (tasks.isEmpty()) {
            "我还没从“$text”里看出要做的事。告诉我做什么、什么时候做，我来整理成任务。"
        } else {
            "我从你的消息里整理出 ${tasks.size} 个任务：${tasks.joinToString("、") { it.getString("title") }}，确认后即可添加。"
        }
        return JSONObject().put("reply", reply).put("tasks", JSONArray(tasks))
    }

    // Text clauses become tasks, and each image or recording becomes a task to go through it.
    private fun extract(body: JSONObject): JSONObject {
        val images = body.optJSONArray("image_urls") ?: JSONArray()
        val audios = body.optJSONArray("audio_urls") ?: JSONArray()
        val tasks = tasksFrom(body.optString("text")).toMutableList()
        for (i in 0 until images.length()) tasks += task("整理图片内容：" + images.getString(i).substringAfterLast('/'))
        for (i in 0 until audios.length()) tasks += task("整理录音内容：" + audios.getString(i).substringAfterLast('/'))
        val parts = listOfNotNull(
            "文字".takeIf { body.optString("text").isNotBlank() },
            "${images.length()} 张图片".takeIf { images.length() > 0 },
            "${audios.length()} 段录音".takeIf { audios.length() > 0 },
        )
        val reply = if (parts.isEmpty()) "没有收到可以识别的内容。" else "已从${parts.joinToString("、")}中整理出 ${tasks.size} 个任务，请确认。"
        return JSONObject().put("reply", reply).put("tasks", JSONArray(tasks))
    }

    private val clauseBreaks = Regex("[\\n。；;！!？?，,]+")

    private fun tasksFrom(text: String) = text.split(clauseBreaks).map { it.trim() }.filter { it.length >= 2 }.map(::task)

    // Fields are guessed from words in the clause; a to-do with no day named is due today.
    private fun task(clause: String): JSONObject {
        val today = LocalDate.now()
        val type = when {
            Regex("每天|每日|坚持|打卡|工作日").containsMatchIn(clause) -> "habit"
            Regex("课|班|周[一二三四五六日天]|星期").containsMatchIn(clause) -> "course"
            else -> "todo"
        }
        val minutes = Regex("(\\d+)\\s*(分钟|小时)").find(clause)?.let { it.groupValues[1].toInt() * if (it.groupValues[2] == "小时") 60 else 1 }
        val time = Regex("(\\d{1,2})[:：点](\\d{2}|半)?").find(clause)?.let {
            val hour = it.groupValues[1].toInt() + if (Regex("下午|晚").containsMatchIn(clause) && it.groupValues[1].toInt() < 12) 12 else 0
            val minute = when (val m = it.groupValues[2]) { "" -> 0; "半" -> 30; else -> m.toInt() }
            if (hour < 24 && minute < 60) "%02d:%02d".format(hour, minute) else null
        }
        val deadline = when {
            "后天" in clause -> today.plusDays(2)
            "明天" in clause || "明晚" in clause -> today.plusDays(1)
            "今天" in clause || "今晚" in clause || type == "todo" -> today
            else -> null
        }
        val days = Regex("(?:周|星期)([日天一二三四五六])").findAll(clause).map { "日一二三四五六".indexOf(it.groupValues[1].replace("天", "日")) }.toSet()
        return JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("type", type)
            .put("title", clause.replace(Regex("^(请|帮我|提醒我|我要|添加)+"), "").ifBlank { clause })
            .put("subject", listOf("数学", "语文", "英语", "历史", "物理", "化学", "生物").firstOrNull { it in clause })
            .put("est", minutes ?: 30)
            .put("deadline", deadline?.toString())
            .put("start_time", time)
            .put("freq", if (type != "habit") null else if ("工作日" in clause) "weekday" else "daily")
            .put("dow", if (days.isEmpty()) null else JSONArray(days.sorted()))
    }

    // Upload credentials are short-lived keys for one new object, served back under /files/.
    private fun uploadCredentials(mediaType: String, fileName: String): JSONObject {
        val key = "$mediaType/${UUID.randomUUID()}/" + fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val securityToken = UUID.randomUUID().toString()
        uploadTokens[key] = securityToken
        return JSONObject()
            .put("access_key_id", "STS." + UUID.randomUUID().toString().take(8)).put("access_key_secret", UUID.randomUUID().toString())
            .put("security_token", securityToken).put("expiration", Instant.now().plusSeconds(3600).toString())
            .put("bucket", BUCKET).put("endpoint", STORAGE).put("object_key", key).put("public_url", "$ORIGIN/files/$key")
    }

    // The object storage takes PUT /<bucket>/<key> (or PUT /<key>) with the security token issued for that key.
    private fun store(exchange: HttpExchange): Any {
        val key = exchange.requestURI.path.removePrefix("/").removePrefix("$BUCKET/")
        if (exchange.requestMethod != "PUT") throw Refusal(405, "Method Not Allowed")
        val token = exchange.requestHeaders.getFirst("x-oss-security-token")
        if (token == null || !uploadTokens.remove(key, token)) throw Refusal(403, "AccessDenied")
        files[key] = (exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to exchange.requestBody.readBytes()
        return "text/plain" to ByteArray(0)
    }
}
