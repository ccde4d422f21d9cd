/*
 * Room row for a category, keyed by id and grouped by its type string.
 */
package com.pelnolin.allen.study.champ.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val color: String,
    val type: String,
)
