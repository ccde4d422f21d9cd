/*
 * Holds one task as plain immutable values for sync; nullable fields stand for optional timing,
 * recurrence and period data, and completions are kept as a list of strings.
 */
package com.pelnolin.allen.study.champ.sync

data class SyncTaskPayload(
    val id: String,
    val type: String,
    val title: String,
    val subject: String,
    val est: Int,
    val deadline: String?,
    val startTime: String?,
    val endTime: String?,
    val streak: Int,
    val freq: String?,
    val dow: String?,
    val institution: String?,
    val periodStart: String?,
    val periodEnd: String?,
    val completionDates: List<String>
)
