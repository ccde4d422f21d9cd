package com.pelnolin.allen.study.champ.util

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

object TaskCalendar {

    fun tasksForDate(tasks: List<StudyTask>, date: LocalDate): List<StudyTask> {
        val today = LocalDate.now()
        return tasks
            .filter { task ->
                val deadline = task.deadline
                val startDate = task.periodStart
                val endDate = task.periodEnd
                // A null bound leaves that side open, and both bounds are inclusive, so a task
                // still shows on its periodEnd.
                val outsidePeriod = (startDate != null && date.isBefore(startDate)) ||
                    (endDate != null && date.isAfter(endDate))
                when (task.type) {
                    // Undated todos show only today; dated ones show on every day up to the deadline
                    TaskType.TODO -> if (deadline == null) date == today else !deadline.isBefore(date)
                    // A course with a null dow set never shows.
                    TaskType.COURSE -> !outsidePeriod && (task.dow?.contains(date.dayOfWeek) == true)
                    TaskType.HABIT -> !outsidePeriod && (
                        if (task.freq == TaskFreq.WEEKDAY) date.dayOfWeek.value in 1..5 else true
                        )
                }
            }
            .sortedWith(compareBy({ it.startTime ?: LocalTime.MAX }, { it.title }))
    }

    // 6 weeks starting on the Sunday on or before the first day of the month
    fun monthMatrix(anchor: LocalDate): List<LocalDate> {
        val first = anchor.withDayOfMonth(1)
        // value % 7 maps Sunday to 0, so a month starting on Wednesday (3) steps back 3 days to
        // Sunday.
        val start = first.minusDays((first.dayOfWeek.value % 7).toLong())
        return (0 until 42).map { start.plusDays(it.toLong()) }
    }

    /**
     * M and d are not zero-padded, so month 3 day 5 gives 3月5日.
     */
    fun dateLabel(date: LocalDate): String =
        DateTimeFormatter.ofPattern("M月d日").format(date)
}
