/*
 * One row per task and date, so each completion is recorded once.
 */
package com.pelnolin.allen.study.champ.db.entity

import androidx.room.Entity

@Entity(tableName = "completions", primaryKeys = ["taskId", "date"])
data class CompletionEntity(
    val taskId: String,
    val date: String,
)
