/*
 * Pairs each stats range with its day count and display label.
 */
package com.pelnolin.allen.study.champ.ui.screens

internal enum class StatsRange(val days: Int, val label: String) {
    WEEK(7, "最近7天"),
    MONTH(30, "最近30天")
}
