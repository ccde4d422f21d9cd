/*
 * Defines one row of the Room table "tasks", keyed by a string id, with several nullable text
 * columns that may be left unset.
 */
package com.pelnolin.allen.study.champ.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Two rows cannot share an id, since it is the primary key; syncStatus is "pending" unless the
 * caller passes another value.
 */
@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String,
    val type: String,
    val title: String,
    val subject: String,
    val est: Int,
    val completedDate: String?,
    val deadline: String?,
    val startTime: String?,
    val endTime: String?,
    val streak: Int,
    val freq: String?,
    val dow: String?,
    val institution: String?,
    val periodStart: String?,
    val periodEnd: String?,
    val syncStatus: String = "pending"
)
