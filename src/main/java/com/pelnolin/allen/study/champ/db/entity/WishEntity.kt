/*
 * Defines the Room table wishes, keyed by a caller-supplied string id.
 */
package com.pelnolin.allen.study.champ.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * If omitted, sortOrder defaults to 0 and syncStatus to pending.
 */
@Entity(tableName = "wishes")
data class WishEntity(
    @PrimaryKey val id: String,
    val name: String,
    val cost: Int,
    val status: String,
    val sortOrder: Int = 0,
    val syncStatus: String = "pending"
)
