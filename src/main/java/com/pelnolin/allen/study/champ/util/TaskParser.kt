/*
 * Turns free Chinese text into ParsedTask values. splitSegments cuts the input into task phrases.
 * parseTask then runs each phrase through parseTaskText for type and labels, and through
 * extractTimes, extractRecurrence and extractPeriod. extractDate is called only for to-dos and for
 * courses that found no weekdays. The extractors read the raw phrase independently and share no
 * state, but every relative date comes from LocalDate.now() at call time. parseTask finally
 * settles the type and fills default deadline, frequency and weekdays.
 */
package com.pelnolin.allen.study.champ.util

import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.util.regex.Pattern

/**
 * 中文自然语言解析器（离线，正则+轻量规则）。
 * 支持：
 *  - 多任务拆分：；;、换行、逗号、然后/还有/另外/以及、序号（1. 1、 ①…⑩）
 *  - 类型：课程 / 习惯 / 待办（匹配机构标签或 课/班/补习/辅导 → 课程；每天/每日/每周/习惯/坚持/打卡 → 习惯；其余待办）
 *  - 日期：今天/明天/后天/周X/周一…/本周X/下周X/X月X日
 *  - 时间：上午/下午/中午/晚上/凌晨 + 几点(半/几分) 或 HH:MM；多个时间取最早为开始、次早为结束；下午/晚上等时段小时加 12
 *  - 周期：每天/工作日/每周X
 *  - 时间段(学期/期末)：本月底、6月底、学期末、到X月X日、从...
 */
object TaskParser {

    /**
     * Labels are matched as plain substrings of the phrase, ignoring case. Blank labels are
     * skipped, and the first matching label in list order wins.
     */
    data class ParseOptions(
        val subjectLabels: List<String> = emptyList(),
        val institutionLabels: List<String> = emptyList()
    )

    /**
     * Every separator becomes a full-width comma before a single split. For example, "1. 背单词
     * 2、跑步然后洗衣服" gives "背单词", "跑步" and "洗衣服". After trimming, pieces shorter than two characters
     * are dropped, which also removes the empty pieces left by adjacent separators.
     */
    private fun splitSegments(input: String): List<String> {
        val normalized = input
            .replace("；", "，")
            .replace(";", "，")
            .replace("\n", "，")
            .replace("然后", "，")
            .replace("还有", "，")
            .replace("另外", "，")
            .replace("以及", "，")
        val numbered = Pattern.compile("\\d+[.、]\\s*|[①②③④⑤⑥⑦⑧⑨⑩]").matcher(normalized).replaceAll("，")
        return numbered.replace(",", "，")
            .split("，")
            .map { it.trim() }
            .filter { it.length >= 2 }
    }

    /**
     * When the input yields one segment or none, the whole untouched input is parsed as a single
     * task, so the result list is never empty.
     */
    fun parseMultipleTasks(input: String, options: ParseOptions = ParseOptions()): List<ParsedTask> {
        val parts = splitSegments(input)
        return if (parts.size <= 1) listOf(parseTask(input, options))
        else parts.map { parseTask(it, options) }
    }

    fun parseTask(input: String, options: ParseOptions = ParseOptions()): ParsedTask {
        val base = parseTaskText(input, options)

        val (start, end) = extractTimes(input)
        val rec = extractRecurrence(input)
        val (periodStart, periodEnd) = extractPeriod(input)

        var taskType = base.type
        var freq = rec.freq
        var dow = rec.dow

        // 周期优先于单次（"每天跑步"是习惯而非待办）
        if (taskType == TaskType.TODO && (freq != null || dow != null)) {
            taskType = TaskType.HABIT
        }

        val today = LocalDate.now()
        val date: LocalDate? = when (taskType) {
            // A to-do with no recognised date gets tomorrow as its deadline.
            TaskType.TODO -> extractDate(input) ?: today.plusDays(1)
            // A course with no weekdays takes the weekday of the parsed date, or of today. Courses
            // and habits never get a deadline.
            TaskType.COURSE -> {
                if (dow == null) {
                    val d = extractDate(input) ?: today
                    // For example, "明天数学课" read on a Monday gives dow = {TUESDAY}.
                    dow = setOf(d.dayOfWeek)
                }
                null
            }
            TaskType.HABIT -> {
                // A habit with neither frequency nor weekdays, such as "坚持背单词", defaults to daily.
                if (freq == null && dow == null) freq = TaskFreq.DAILY
                null
            }
        }

        return ParsedTask(
            rawText = input,
            type = taskType,
            subject = base.subject,
            institution = base.institution,
            startTime = start,
            endTime = end,
            deadline = date,
            freq = freq,
            dow = dow,
            periodStart = periodStart,
            periodEnd = periodEnd
        )
    }

    /**
     * Type is decided in a fixed order: a matched institution, then course keywords, then habit
     * keywords. So "每周三钢琴课" is a COURSE even though it contains "每周". Subject is an empty string
     * when no label matches, while institution stays null.
     */
    private fun parseTaskText(input: String, options: ParseOptions): TaskParseResult {
        val subject = options.subjectLabels
            .filter { it.isNotBlank() }
            .firstOrNull { input.contains(it, ignoreCase = true) }
            .orEmpty()
        val institution = options.institutionLabels
            .filter { it.isNotBlank() }
            .distinct()
            .firstOrNull { input.contains(it, ignoreCase = true) }
        val courseKw = listOf("课", "班", "补习", "辅导")
        val habitKw = listOf("每天", "每日", "每周", "习惯", "坚持", "打卡")

        val type = when {
            institution != null -> TaskType.COURSE
            courseKw.any { input.contains(it) } -> TaskType.COURSE
            habitKw.any { input.contains(it) } -> TaskType.HABIT
            else -> TaskType.TODO
        }

        return TaskParseResult(type = type, subject = subject, institution = institution)
    }

    /**
     * Example: "下午3点半到下午5点" yields 15:30 and 17:00 as start and end. A single time gets a one-hour
     * end, so "晚上8点" gives 20:00 to 21:00. LocalTime.plusHours wraps past midnight, so a start of
     * 23:30 ends at 00:30.
     */
    private fun extractTimes(text: String): Pair<LocalTime?, LocalTime?> {
        val periodTokens = listOf(
            "凌晨" to 0, "早上" to 0, "早" to 0,
            "上午" to 0, "中午" to 11,
            "下午" to 12, "傍晚" to 12, "晚上" to 12, "夜" to 12
        )
        val times = mutableListOf<LocalTime>()

        val hourRe = Pattern.compile("(凌晨|早上|早|上午|中午|下午|傍晚|晚上|夜)?(\\d{1,2})点(半|(\\d{1,2})分?)?")
        val hm = hourRe.matcher(text)
        while (hm.find()) {
            // A missing period word becomes "", which matches no token, so the hour is used as
            // written.
            val token = hm.group(1) ?: ""
            val minuteStr = hm.group(4) ?: ""
            val hourStr = hm.group(2) ?: continue
            val half = hm.group(3)
            var hour = hourStr.toIntOrNull() ?: continue
            val minute = when {
                half == "半" -> 30
                minuteStr.isNotEmpty() -> minuteStr.toIntOrNull() ?: 0
                else -> 0
            }
            val defaultHour = periodTokens.firstOrNull { it.first == token }?.second ?: 0
            // Afternoon and evening tokens add 12 only to hours below 12, and noon only to hours
            // below 11. "下午3点半" becomes 15:30, "晚上12点" stays 12:00 and "中午1点" becomes 13:00.
            if (hour < defaultHour) hour += 12
            // Out-of-range values such as "25点" or "8点70分" are dropped rather than clamped.
            if (hour in 0..23 && minute in 0..59) times.add(LocalTime.of(hour, minute))
        }

        // The digit lookarounds keep a time from matching inside a longer number such as "123:45".
        // A day period before the time shifts it as above, so "下午3:30" becomes 15:30.
        val clockRe = Pattern.compile("(凌晨|早上|早|上午|中午|下午|傍晚|晚上|夜)?(?<!\\d)(\\d{1,2}):(\\d{2})(?!\\d)")
        val cm = clockRe.matcher(text)
        while (cm.find()) {
            var h = cm.group(2)?.toIntOrNull() ?: continue
            val m = cm.group(3)?.toIntOrNull() ?: continue
            val defaultHour = periodTokens.firstOrNull { it.first == cm.group(1) }?.second ?: 0
            if (h < defaultHour) h += 12
            if (h in 0..23 && m in 0..59) {
                val t = LocalTime.of(h, m)
                // A clock time equal to one already collected is not added a second time.
                if (t !in times) times.add(t)
            }
        }

        if (times.isEmpty()) return Pair(null, null)

        return when {
            times.size == 1 -> {
                val t = times[0]
                Pair(t, t.plusHours(1))
            }
            else -> {
                // Sorting is by time of day, and only the two earliest times are kept. For
                // example, 8:00, 10:00 and 9:00 give 8:00 to 9:00.
                val sorted = times.sortedBy { it.toSecondOfDay() }
                Pair(sorted[0], sorted[1])
            }
        }
    }

    private fun extractDate(text: String): LocalDate? {
        val now = LocalDate.now()
        // Checks run in order, so a phrase containing both "今天" and "明天" resolves to today. "后天"
        // is tested before "明天".
        when {
            text.contains("今天") || text.contains("今日") -> return now
            text.contains("后天") -> return now.plusDays(2)
            text.contains("明天") || text.contains("明日") -> return now.plusDays(1)
        }

        // Keys are the single character right after a week prefix. "日" and "天" both mean Sunday,
        // numbered 0 to match weekdayDate.
        val weekMap = listOf("日" to 0, "天" to 0, "一" to 1, "二" to 2, "三" to 3, "四" to 4, "五" to 5, "六" to 6)

        // "下周" and "下星期" are tried before the bare "周" and "星期", since those also occur inside
        // them. Only the first occurrence of each prefix is examined, so "下周三" gives Wednesday of
        // next week.
        for (kw in listOf("下周", "下星期")) {
            val idx = text.indexOf(kw)
            if (idx >= 0 && idx + kw.length < text.length) {
                val digit = text[idx + kw.length].toString()
                weekMap.find { it.first == digit }?.let {
                    return weekdayDate(target = it.second, extraWeeks = 1)
                }
            }
        }
        for (kw in listOf("这周", "本周", "这个周", "这星期", "本星期")) {
            val idx = text.indexOf(kw)
            if (idx >= 0 && idx + kw.length < text.length) {
                val digit = text[idx + kw.length].toString()
                weekMap.find { it.first == digit }?.let {
                    return weekdayDate(target = it.second, extraWeeks = 0)
                }
            }
        }

        for (kw in listOf("周", "星期")) {
            val idx = text.indexOf(kw)
            // A "周" directly after "每" marks a recurrence, not a date, so it is skipped. Since
            // only the first "周" is examined, "每周一和周三" yields no date from this loop.
            if (idx >= 0 && (idx <= 0 || text[idx - 1] != '每') && idx + kw.length < text.length) {
                val digit = text[idx + kw.length].toString()
                weekMap.find { it.first == digit }?.let {
                    return weekdayDate(target = it.second, extraWeeks = 0)
                }
            }
        }

        // The current year is assumed, and a date already past moves to next year. For example,
        // "3月5号" read on 10 March becomes 5 March of the next year. The day limit uses the month's
        // length in the current year.
        val ymdRe = Pattern.compile("(\\d{1,2})月(\\d{1,2})[号日]")
        val ym = ymdRe.matcher(text)
        if (ym.find()) {
            val month = ym.group(1)?.toIntOrNull() ?: return null
            val day = ym.group(2)?.toIntOrNull() ?: return null
            if (month in 1..12 && day in 1..YearMonth.of(now.year, month).lengthOfMonth()) {
                val d = LocalDate.of(now.year, month, day)
                return if (d.isBefore(now)) d.plusYears(1) else d
            }
        }

        return null
    }

    /**
     * Sunday counts as 0 and Monday to Saturday as 1 to 6. A diff of zero or less adds a week, so
     * the result is never today. For example, on a Wednesday (3) a target of Monday (1) gives -2 +
     * 7 = 5 days ahead. A later week (extraWeeks) counts from this week's Monday, as weeks run
     * Monday to Sunday: on a Wednesday, next week's Monday is also 5 days ahead, and its Sunday 11.
     */
    private fun weekdayDate(target: Int, extraWeeks: Int): LocalDate {
        val now = LocalDate.now()
        if (extraWeeks > 0) {
            return now.with(DayOfWeek.MONDAY).plusWeeks(extraWeeks.toLong()).plusDays(((target + 6) % 7).toLong())
        }
        val today = if (now.dayOfWeek == DayOfWeek.SUNDAY) 0 else now.dayOfWeek.value
        var diff = target - today
        if (diff <= 0) diff += 7
        return now.plusDays((diff + extraWeeks * 7).toLong())
    }

    /**
     * Every result built by extractRecurrence has at most one of freq and dow set.
     */
    private data class RecurrenceResult(val freq: TaskFreq?, val dow: Set<DayOfWeek>?)

    private fun extractRecurrence(text: String): RecurrenceResult {
        /**
         * Checks run broadest first: workdays beat daily, and both beat weekly, so "工作日每天" is
         * WEEKDAY.
         */
        if (text.contains("工作日")) return RecurrenceResult(TaskFreq.WEEKDAY, null)
        if (text.contains("每天") || text.contains("每日") || text.contains("天天")) {
            return RecurrenceResult(TaskFreq.DAILY, null)
        }
        val weekMap = listOf(
            "日" to DayOfWeek.SUNDAY, "天" to DayOfWeek.SUNDAY,
            "一" to DayOfWeek.MONDAY, "二" to DayOfWeek.TUESDAY, "三" to DayOfWeek.WEDNESDAY,
            "四" to DayOfWeek.THURSDAY, "五" to DayOfWeek.FRIDAY, "六" to DayOfWeek.SATURDAY
        )
        /**
         * The scan continues past 、，, commas and spaces and stops at the first other character, so
         * "每周一、三、五" gives {MONDAY, WEDNESDAY, FRIDAY}. "每周" with no weekday after it, as in
         * "每周跑步", falls back to DAILY.
         */
        for (kw in listOf("每周", "每星期")) {
            val idx = text.indexOf(kw)
            if (idx >= 0) {
                val days = mutableSetOf<DayOfWeek>()
                var i = idx + kw.length
                while (i < text.length) {
                    val c = text[i].toString()
                    val match = weekMap.find { it.first == c }
                    if (match != null) days.add(match.second)
                    else if (c !in listOf("、", "，", ",", " ")) break
                    i++
                }
                return if (days.isNotEmpty()) RecurrenceResult(null, days)
                else RecurrenceResult(TaskFreq.DAILY, null)
            }
        }
        return RecurrenceResult(null, null)
    }

    private fun extractPeriod(text: String): Pair<LocalDate?, LocalDate?> {
        val now = LocalDate.now()
        var end: LocalDate? = null

        // End rules are tried in order and the first match wins: this month's end, "N月底", term
        // end, then "到M月D号".
        if (text.contains("本月底") || text.contains("这月底") || text.contains("这个月底")) {
            end = lastDayOfMonth(now.monthValue, now.year)
        }
        if (end == null) {
            val em = Pattern.compile("(\\d{1,2})月底").matcher(text)
            if (em.find()) {
                val mm = em.group(1)?.toIntOrNull() ?: 0
                if (mm in 1..12) {
                    // A month earlier than the current one rolls to next year. In November, "3月底"
                    // gives 31 March of next year, while "11月底" stays in this year.
                    val y = if (mm >= now.monthValue) now.year else now.year + 1
                    end = lastDayOfMonth(mm, y)
                }
            }
        }
        if (end == null && (text.contains("学期末") || text.contains("期末") || text.contains("学期结束"))) {
            val mm = now.monthValue
            val yy = now.year
            // February to July ends the term on 30 June of this year. August to December ends it
            // on 31 January of next year, and January on 31 January of this year.
            if (mm in 2..7) {
                end = lastDayOfMonth(6, yy)
            } else {
                val y2 = if (mm > 7) yy + 1 else yy
                end = lastDayOfMonth(1, y2)
            }
        }
        if (end == null) {
            val md = Pattern.compile("到(\\d{1,2})月(\\d{1,2})[号日]").matcher(text)
            if (md.find()) {
                val mm = md.group(1)?.toIntOrNull() ?: 0
                val dd = md.group(2)?.toIntOrNull() ?: 0
                if (mm in 1..12 && dd in 1..YearMonth.of(now.year, mm).lengthOfMonth()) {
                    var d = LocalDate.of(now.year, mm, dd)
                    if (d.isBefore(now)) d = d.plusYears(1)
                    end = d
                }
            }
        }

        var start: LocalDate? = null
        // Start rules are tried in order: relative days, then "从M月D号", then "从下周X". Explicit dates
        // use the same roll-forward to next year as the end rules.
        if (text.contains("从今天") || text.contains("从今日")) start = now
        else if (text.contains("从明天") || text.contains("从明日")) start = now.plusDays(1)
        else if (text.contains("从后天")) start = now.plusDays(2)
        if (start == null) {
            val ms = Pattern.compile("从(\\d{1,2})月(\\d{1,2})[号日]").matcher(text)
            if (ms.find()) {
                val mm = ms.group(1)?.toIntOrNull() ?: 0
                val dd = ms.group(2)?.toIntOrNull() ?: 0
                if (mm in 1..12 && dd in 1..YearMonth.of(now.year, mm).lengthOfMonth()) {
                    var d = LocalDate.of(now.year, mm, dd)
                    if (d.isBefore(now)) d = d.plusYears(1)
                    start = d
                }
            }
        }
        if (start == null && text.contains("从下周")) {
            val weekMap = listOf("日" to 0, "天" to 0, "一" to 1, "二" to 2, "三" to 3, "四" to 4, "五" to 5, "六" to 6)
            var target = 1
            val idx = text.indexOf("从下周")
            // The weekday character sits three positions after the match, the length of "从下周". If
            // it is missing or not a weekday character, Monday of next week is used; "从下周三开始"
            // gives Wednesday of next week.
            if (idx in 0 until (text.length - 3)) {
                val c = text[idx + 3].toString()
                target = weekMap.find { it.first == c }?.second ?: 1
            }
            start = weekdayDate(target = target, extraWeeks = 1)
        }

        return Pair(start, end)
    }

    private fun lastDayOfMonth(month: Int, year: Int): LocalDate {
        // Works by taking the first of the month, adding a month and stepping back a day, so
        // February of a leap year ends on the 29th.
        return LocalDate.of(year, month, 1).plusMonths(1).minusDays(1)
    }

    private data class TaskParseResult(
        val type: TaskType,
        val subject: String,
        val institution: String?
    )
}
