/*
 * Holds one date paired with an integer total; equality compares both fields.
 */
package com.pelnolin.allen.study.champ.ui.screens

import java.time.LocalDate

internal data class DailyTaskCount(
    val date: LocalDate,
    val total: Int
)
