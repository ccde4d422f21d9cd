/*
 * Immutable record for one study task: a single class covers every TaskType, and the optional
 * fields default to null when a task has no value for them.
 */
package com.pelnolin.allen.study.champ.model

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

/**
 * Without an explicit id, each construction draws a fresh random UUID string, while copy() keeps
 * the existing id.
 */
data class StudyTask(
    val id: String = UUID.randomUUID().toString(),
    val type: TaskType,
    val title: String,
    val subject: String,
    val est: Int,
    val completedToday: Boolean = false,

    val deadline: LocalDate? = null,

    val startTime: LocalTime? = null,
    val endTime: LocalTime? = null,

    val streak: Int? = null,
    val freq: TaskFreq? = null,
    val dow: Set<DayOfWeek>? = null,

    val institution: String? = null,
    val periodStart: LocalDate? = null,
    val periodEnd: LocalDate? = null
)
