/*
 * Room row for a quote keyed by its date, so one per date; only title and content are required,
 * and every other field defaults to null.
 */
package com.pelnolin.allen.study.champ.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "daily_quotes")
data class DailyQuoteEntity(
    @PrimaryKey val quoteDate: String,
    val title: String,
    val content: String,
    val pinyin: String? = null,
    val sentiment: String? = null,
    val characterBreakdown: String? = null,
    val explanation: String? = null,
    val example: String? = null,
    val source: String? = null,
    val detail: String? = null,
    val imageUrl: String? = null,
    val sourceModel: String? = null,
)
