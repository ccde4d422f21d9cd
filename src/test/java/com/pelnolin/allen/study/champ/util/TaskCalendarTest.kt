/*
 * Checks which tasks TaskCalendar.tasksForDate shows on a day, in what order, and which dates
 * monthMatrix lays out. Each test copies only the field under test into a task, then compares the
 * titles that shownOn returns.
 */
package com.pelnolin.allen.study.champ.util

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Test

class TaskCalendarTest {
    private val today = LocalDate.now()
    /**
     * TemporalAdjusters.next counts strictly after today, so when today is a Monday this lands
     * seven days ahead.
     */
    private val monday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
    private val saturday = monday.plusDays(5)

    private fun task(title: String, type: TaskType) = StudyTask(id = title, type = type, title = title, subject = "数学", est = 30)

    private fun shownOn(date: LocalDate, vararg tasks: StudyTask) = TaskCalendar.tasksForDate(tasks.toList(), date).map { it.title }

    @Test
    fun todosShowTodayOrUntilTheirDeadline() {
        val undated = task("undated", TaskType.TODO)
        val dated = task("dated", TaskType.TODO).copy(deadline = today.plusDays(2))
        // The dated to-do shows from today through its deadline, and the undated one shows only
        // today. Neither has a start time, so they sort by title and "dated" comes first.
        assertEquals(listOf("dated", "undated"), shownOn(today, undated, dated))
        assertEquals(listOf("dated"), shownOn(today.plusDays(2), undated, dated))
        assertEquals(emptyList<String>(), shownOn(today.plusDays(3), undated, dated))
    }

    @Test
    fun coursesShowOnTheirWeekdaysWithinThePeriod() {
        val course = task("course", TaskType.COURSE).copy(dow = setOf(DayOfWeek.MONDAY))
        assertEquals(listOf("course"), shownOn(monday, course))
        assertEquals(emptyList<String>(), shownOn(monday.plusDays(1), course))
        // An ended period hides the course even on its weekday, and a course with no dow shows on
        // no day.
        assertEquals(emptyList<String>(), shownOn(monday, course.copy(periodEnd = monday.minusDays(1))))
        assertEquals(emptyList<String>(), shownOn(monday, course.copy(dow = null)))
    }

    @Test
    fun habitsFollowFrequencyAndPeriod() {
        val weekday = task("weekday", TaskType.HABIT).copy(freq = TaskFreq.WEEKDAY)
        val daily = task("daily", TaskType.HABIT).copy(freq = TaskFreq.DAILY)
        assertEquals(listOf("daily", "weekday"), shownOn(monday, weekday, daily))
        assertEquals(listOf("daily"), shownOn(saturday, weekday, daily))
        assertEquals(emptyList<String>(), shownOn(monday, daily.copy(periodStart = monday.plusDays(1))))
    }

    @Test
    fun tasksSortByStartTimeThenTitleWithUntimedLast() {
        val untimed = task("a", TaskType.HABIT)
        val late = task("b", TaskType.HABIT).copy(startTime = LocalTime.of(8, 0))
        val early = task("d", TaskType.HABIT).copy(startTime = LocalTime.of(7, 0))
        val earlyToo = task("c", TaskType.HABIT).copy(startTime = LocalTime.of(7, 0))
        // Timed tasks come first, ordered by start time, and the 7:00 tie is broken by title (c
        // before d); b at 8:00 follows. Untimed a comes last even though its title sorts first.
        assertEquals(listOf("c", "d", "b", "a"), shownOn(monday, untimed, late, early, earlyToo))
    }

    @Test
    fun monthMatrixIsSixWeeksFromTheSundayOnOrBeforeTheFirst() {
        // 1 May 2024 is a Wednesday, so the grid starts on Sunday 28 April and runs 6 × 7 = 42
        // days. 1 September 2024 is itself a Sunday, so its grid starts on that day.
        val may = TaskCalendar.monthMatrix(LocalDate.of(2024, 5, 15))
        assertEquals(42, may.size)
        assertEquals(LocalDate.of(2024, 4, 28), may.first())
        assertEquals(LocalDate.of(2024, 9, 1), TaskCalendar.monthMatrix(LocalDate.of(2024, 9, 30)).first())
    }
}
