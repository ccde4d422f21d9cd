/*
 * Holds one dated quote with title and content; all other fields are optional and default to null.
 */
package com.pelnolin.allen.study.champ.model

import java.time.LocalDate

/**
 * Data class equality and copy cover all twelve fields.
 */
data class DailyQuote(
    val date: LocalDate,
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
    val sourceModel: String? = null
)
