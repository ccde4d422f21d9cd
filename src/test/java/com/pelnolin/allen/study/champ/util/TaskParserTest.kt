/*
 * Checks what TaskParser.parseTask reads from one Chinese task sentence (type, subject, weekdays,
 * frequency, deadline, times, period) and how parseMultipleTasks splits a text into several tasks.
 * Every case uses the same options, and expected dates are computed from today.
 */
package com.pelnolin.allen.study.champ.util

import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskParserTest {
    private val today = LocalDate.now()
    private val options = TaskParser.ParseOptions(subjectLabels = listOf("数学", "英语"), institutionLabels = listOf("新东方"))

    private fun parse(text: String) = TaskParser.parseTask(text, options)

    /**
     * Requires a non-null date that falls on the given weekday, between today+minDays and
     * today+maxDays with both ends included.
     */
    private fun assertWeekday(date: LocalDate?, day: DayOfWeek, minDays: Long, maxDays: Long) {
        assertEquals(day, date!!.dayOfWeek)
        assertTrue(date in today.plusDays(minDays)..today.plusDays(maxDays))
    }

    @Test
    fun typesComeFromKeywordsLabelsAndRecurrence() {
        // 周三 (Wednesday), the 数学 label and 补习班 (class) together make a course that repeats on
        // Wednesday and has no deadline.
        val course = parse("周三下午4点数学补习班")
        assertEquals(TaskType.COURSE, course.type)
        assertEquals("数学", course.subject)
        assertEquals(setOf(DayOfWeek.WEDNESDAY), course.dow)
        assertNull(course.deadline)

        // An institution label makes a course; with no weekday it repeats on today's.
        val institution = parse("新东方英语")
        assertEquals(TaskType.COURSE, institution.type)
        assertEquals("新东方", institution.institution)
        assertEquals(setOf(today.dayOfWeek), institution.dow)

        val habit = parse("坚持跑步")
        assertEquals(TaskType.HABIT, habit.type)
        assertEquals(TaskFreq.DAILY, habit.freq)
        assertNull(habit.deadline)

        // A recurring to-do becomes a habit.
        val weekday = parse("工作日背单词")
        assertEquals(TaskType.HABIT, weekday.type)
        assertEquals(TaskFreq.WEEKDAY, weekday.freq)

        // With no date and no recurrence, a to-do is due tomorrow.
        val todo = parse("整理错题")
        assertEquals(TaskType.TODO, todo.type)
        assertEquals("", todo.subject)
        assertEquals(today.plusDays(1), todo.deadline)
    }

    @Test
    fun todoDatesResolveRelativeToToday() {
        assertEquals(today, parse("今天交作业").deadline)
        // When both 明天 (tomorrow) and 后天 (the day after) appear, the later date wins.
        assertEquals(today.plusDays(2), parse("明天或后天考试").deadline)
        // A bare 周五 resolves to a date 1 to 7 days ahead, so it is never today.
        assertWeekday(parse("周五交报告").deadline, DayOfWeek.FRIDAY, 1, 7)
        // Next week is the Monday-to-Sunday week after this one.
        assertEquals(today.with(DayOfWeek.MONDAY).plusWeeks(1), parse("下周一交报告").deadline)
        assertEquals(today, parse("${today.monthValue}月${today.dayOfMonth}日交报告").deadline)
        val yesterday = today.minusDays(1)
        // A month and day that has already passed this year, here yesterday, moves to next year; 号
        // reads like 日.
        assertEquals(yesterday.plusYears(1), parse("${yesterday.monthValue}月${yesterday.dayOfMonth}号交报告").deadline)
        // A day the month lacks is no date, so the to-do keeps its default.
        assertEquals(today.plusDays(1), parse("2月30日交报告").deadline)
    }

    @Test
    fun timesTakeDayPeriodsAndClockTimes() {
        val afternoon = parse("下午3点半开会")
        assertEquals(LocalTime.of(15, 30), afternoon.startTime)
        // With no end given, the end is one hour after the start, so 15:30 gives 16:30.
        assertEquals(LocalTime.of(16, 30), afternoon.endTime)

        val clock = parse("9:30到8:00上课")
        assertEquals(LocalTime.of(8, 0), clock.startTime)
        // A range written late-to-early is swapped, so 8:00 starts and 9:30 ends.
        assertEquals(LocalTime.of(9, 30), clock.endTime)

        assertEquals(LocalTime.of(0, 30), parse("23:30睡觉").endTime)
        assertNull(parse("整理错题").startTime)

        assertEquals(LocalTime.of(15, 30), parse("下午3:30开会").startTime)
        assertEquals(LocalTime.of(13, 0), parse("中午1点午休").startTime)
        // 中午 adds 12 hours to 1点, giving 13:00, but 12点 stays at 12:00.
        assertEquals(LocalTime.of(12, 0), parse("中午12点吃饭").startTime)
        assertNull(parse("3点75分开会").startTime)
    }

    @Test
    fun recurrenceReadsDailyWeekdayAndWeeklyLists() {
        val weekly = parse("每周一、三、五上网课")
        assertEquals(TaskType.COURSE, weekly.type)
        assertEquals(setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY), weekly.dow)
        // A weekday list after 每周 gives a course on those days and no frequency.
        assertNull(weekly.freq)

        // 每周 with no weekday reads as DAILY with no dow. 工作日 outranks 每天 and gives WEEKDAY, and 天天
        // reads as daily.
        assertEquals(TaskFreq.DAILY, parse("每周锻炼").freq)
        assertNull(parse("每周锻炼").dow)
        assertEquals(TaskFreq.WEEKDAY, parse("工作日每天跑步").freq)
        assertEquals(TaskFreq.DAILY, parse("天天背单词").freq)
    }

    @Test
    fun periodsReadStartAndEnd() {
        val monthEnd = parse("本月底前每天背单词")
        assertNull(monthEnd.periodStart)
        // 本月底 (month end) sets the end to the last day of the current month and leaves the start
        // unset.
        assertEquals(today.withDayOfMonth(today.lengthOfMonth()), monthEnd.periodEnd)

        val fromTo = parse("从明天开始每天跑步到${today.monthValue}月${today.dayOfMonth}日")
        assertEquals(today.plusDays(1), fromTo.periodStart)
        // Start and end are read separately, so the end here (today) lies before the start
        // (tomorrow).
        assertEquals(today, fromTo.periodEnd)

        // 期末 (term end) is 30 June for February through July and 31 January in January. From
        // August on it is 31 January of the next year; in October, for example, that is the
        // following 31 January.
        val termEnd = when (today.monthValue) {
            in 2..7 -> LocalDate.of(today.year, 6, 30)
            1 -> LocalDate.of(today.year, 1, 31)
            else -> LocalDate.of(today.year + 1, 1, 31)
        }
        assertEquals(termEnd, parse("每天复习到期末").periodEnd)
        assertEquals(today.with(DayOfWeek.WEDNESDAY).plusWeeks(1), parse("从下周三开始每天跑步").periodStart)
        // A day the month lacks is no period end or start.
        assertNull(parse("每天跑步到4月31日").periodEnd)
        assertNull(parse("从2月30日开始每天跑步").periodStart)
    }

    @Test
    fun multipleTasksSplitOnSeparatorsAndNumbering() {
        val numbered = TaskParser.parseMultipleTasks("1. 数学作业 2. 英语听写", options)
        // The numbering "1." and "2." is dropped from each rawText, and each part gets its own
        // subject.
        assertEquals(listOf("数学作业", "英语听写"), numbered.map { it.rawText })
        assertEquals(listOf("数学", "英语"), numbered.map { it.subject })

        val mixed = TaskParser.parseMultipleTasks("明天数学作业；每天背单词然后周二英语课", options)
        // Both "；" and 然后 (then) split the text, and each part is typed on its own: 明天 gives a
        // to-do, 每天 a habit and 周二…课 a course.
        assertEquals(listOf(TaskType.TODO, TaskType.HABIT, TaskType.COURSE), mixed.map { it.type })

        assertEquals(listOf("数学作业"), TaskParser.parseMultipleTasks("数学作业", options).map { it.rawText })
    }
}
