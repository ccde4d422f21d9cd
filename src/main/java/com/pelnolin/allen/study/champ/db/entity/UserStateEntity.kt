/*
 * Defines the Room table user_state, which holds a user's token, name, role, avatar, points,
 * streak, last check-in, a cached quote with its details, and a sync status.
 */
package com.pelnolin.allen.study.champ.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id defaults to 1, so every instance built without an id has the same primary key; the
 * optional fields default to null, 0 or pending.
 */
@Entity(tableName = "user_state")
data class UserStateEntity(
    @PrimaryKey val id: Int = 1,
    val token: String?,
    val userName: String,
    val userRole: String,
    val avatarIdx: Int,
    val points: Int,
    val streak: Int,
    val lastCheckIn: String?,
    val avatarUrl: String? = null,
    val totalPoints: Int = 0,
    val quoteDate: String? = null,
    val quoteTitle: String? = null,
    val quoteContent: String? = null,
    val quotePinyin: String? = null,
    val quoteSentiment: String? = null,
    val quoteCharacterBreakdown: String? = null,
    val quoteExplanation: String? = null,
    val quoteExample: String? = null,
    val quoteSource: String? = null,
    val quoteDetail: String? = null,
    val quoteImageUrl: String? = null,
    val quoteSourceModel: String? = null,
    val syncStatus: String = "pending"
)
