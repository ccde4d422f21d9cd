/*
 * Tests RemoteApi's JSON readers for users, tasks, daily quotes and error bodies against
 * hand-written objects, then two round trips through BackendStub. The reader tests need no server.
 * Only the SMS-login and error tests start the stub, and they obtain the SMS code from it before
 * logging in. Robolectric supplies the Android classes the client uses.
 */
package com.pelnolin.allen.study.champ.data

import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.stub.BackendStub
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The client runs on Android's HTTP stack, so it is tested on the host that gives it.
@RunWith(RobolectricTestRunner::class)
class RemoteApiTest {

    @Test
    fun userTreatsNullAndBlankTextAsAbsentAndNeedsIdAndAccount() {
        // The text "null" and the empty string both become null here (nickname, role, avatar_url),
        // while id, account and avatar_idx carry through.
        val user = RemoteApi.parseUser(
            JSONObject("""{"id":7,"account":"13800000000","nickname":"null","role":"","avatar_idx":3,"avatar_url":"null"}""")
        )
        // Fields absent from the object fill the remaining slots with 0, 0 and null, as the
        // expected value shows.
        assertEquals(RemoteUser(7, "13800000000", null, null, 3, 0, 0, null), user)
        // An object with an id but no account fails with JSONException instead of yielding a
        // partial user.
        assertThrows(JSONException::class.java) { RemoteApi.parseUser(JSONObject("""{"id":7}""")) }
    }

    @Test
    fun taskReadsEitherKeyDialect() {
        // This object uses the other key names: due_date, start_time, frequency and period_start,
        // a subject given as an object with a name, and dow as a comma-separated string.
        val task = RemoteApi.parseTask(
            JSONObject(
                """{"id":42,"type":"HABIT","title":"背单词","subject":{"name":"English"},"due_date":"2024-05-10T00:00:00",
                "start_time":"07:30","end_time":"2024-05-10T08:00:00","frequency":"weekday","dow":"1,3",
                "period_start":"2024-03-01","streak":4}"""
            )
        )
        assertEquals("42", task.id)
        assertEquals(TaskType.HABIT, task.type)
        // The subject's English name is mapped to the app's own subject label.
        assertEquals("英语", task.subject)
        // No est key gives the 30-minute default.
        assertEquals(30, task.est)
        // Only the date part of the due_date date-time is kept.
        assertEquals(LocalDate.of(2024, 5, 10), task.deadline)
        assertEquals(LocalTime.of(7, 30), task.startTime)
        assertEquals(LocalTime.of(8, 0), task.endTime) // the date-time form createTask sends
        assertEquals(TaskFreq.WEEKDAY, task.freq)
        // In the string form, 1 is Monday and 3 is Wednesday.
        assertEquals(setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY), task.dow)
        assertEquals(LocalDate.of(2024, 3, 1), task.periodStart)
        assertEquals(4, task.streak)
    }

    @Test
    fun taskFallsBackOnUnknownOrMissingFields() {
        // Each field here is unknown or awkward: an unrecognised type, a subject outside the known
        // set, out-of-range day numbers, and a deadline with a UTC offset.
        val task = RemoteApi.parseTask(JSONObject("""{"type":"exam","subject":"物理","dow":[0,6,9],"deadline":"2024-05-10T08:00:00+08:00"}"""))
        // A missing id is filled with a generated, non-blank one.
        assertTrue(task.id.isNotBlank())
        assertEquals(TaskType.TODO, task.type)
        assertEquals("新任务", task.title)
        // The unlisted subject is folded into the combined subject label.
        assertEquals("理综", task.subject)
        // The local date is read from the timestamp as written, and the +08:00 offset does not
        // shift the day.
        assertEquals(LocalDate.of(2024, 5, 10), task.deadline)
        // In the array form 0 is Sunday and 6 is Saturday, and 9 is dropped without failing.
        assertEquals(setOf(DayOfWeek.SUNDAY, DayOfWeek.SATURDAY), task.dow)
        assertNull(task.streak)
        assertNull(task.freq)
        // Without a subject the title names it.
        assertEquals("数学", RemoteApi.parseTask(JSONObject("""{"title":"数学卷子"}""")).subject)
        // The days createTask sends read back as the same days.
        val sent = JSONArray(DayOfWeek.entries.map(RemoteApi::encodeDayOfWeek))
        // Encoding all seven days and parsing them again returns all seven, so encodeDayOfWeek and
        // the reader agree.
        assertEquals(DayOfWeek.entries.toSet(), RemoteApi.parseTask(JSONObject().put("dow", sent)).dow)
    }

    @Test
    fun dailyQuoteReadsJsonNullAsAbsent() {
        // Explicit JSON nulls read as absent, and the quote key fills content.
        val quote = parseDailyQuote(
            JSONObject("""{"quote_date":"2024-05-10","title":"每日成语","quote":"学而时习之","idiom":null,"pinyin":null,"image_url":null}""")
        )
        assertEquals("学而时习之", quote.content)
        assertNull(quote.pinyin)
        assertNull(quote.imageUrl)
    }

    @Test
    fun errorBodyGivesItsDetailOrItsText() {
        // The detail field is returned when the body is JSON.
        assertEquals("验证码错误", RemoteApi.extractErrorMessage("""{"detail":"验证码错误"}"""))
        // A body that is not JSON is returned as it stands.
        assertEquals("Bad Gateway", RemoteApi.extractErrorMessage("Bad Gateway"))
        // JSON without detail and an empty body both give the empty string.
        assertEquals("", RemoteApi.extractErrorMessage("{}"))
        assertEquals("", RemoteApi.extractErrorMessage(""))
    }

    @Test
    fun smsLoginThenProfileThroughTheServer() = runBlocking {
        BackendStub.start()
        val phone = "13900001111"
        RemoteApi.sendSms(phone)
        // The stub hands out the code it issued, and the !! fails the test if no code was recorded
        // for the phone.
        val session = RemoteApi.smsLogin(phone, BackendStub.smsCode(phone)!!)
        assertEquals(phone, session.user.account)
        // Fetching the profile with the new token returns the same user the login returned.
        assertEquals(session.user, RemoteApi.fetchMe(session.token))
    }

    @Test
    fun unauthorizedAndOtherErrorsCarryTheServerDetail() = runBlocking {
        BackendStub.start()
        // An unknown token is reported as UnauthorizedException carrying the server's message.
        val expired = assertThrows(UnauthorizedException::class.java) { runBlocking { RemoteApi.fetchMe("no-such-token") } }
        assertEquals("登录已过期，请重新登录", expired.message)
        // A wrong SMS code is an IllegalStateException with the server's detail, and the next
        // assertion checks it is not the unauthorized type.
        val wrongCode = assertThrows(IllegalStateException::class.java) { runBlocking { RemoteApi.smsLogin("13900002222", "000000") } }
        assertFalse(wrongCode is UnauthorizedException)
        assertEquals("验证码错误或已过期", wrongCode.message)
    }
}
