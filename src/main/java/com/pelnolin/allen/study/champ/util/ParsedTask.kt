/*
 * Holds the fields of one task as a mutable record where only type is required.
 */
package com.pelnolin.allen.study.champ.util

import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime

/**
 * Times, dates, frequency and weekdays stay null when absent, and est defaults to 30.
 */
data class ParsedTask(
    var rawText: String = "",
    var type: TaskType,
    var subject: String = "",
    var institution: String? = null,
    var startTime: LocalTime? = null,
    var endTime: LocalTime? = null,
    var deadline: LocalDate? = null,
    var freq: TaskFreq? = null,
    var dow: Set<DayOfWeek>? = null,
    var periodStart: LocalDate? = null,
    var periodEnd: LocalDate? = null,
    var est: Int = 30
)
