/*
 * Defines a fixed ARGB palette of paper backgrounds, ink text shades and accent colors, and maps
 * each subject and each task type to one accent.
 */
package com.pelnolin.allen.study.champ.ui.theme

import androidx.compose.ui.graphics.Color
import com.pelnolin.allen.study.champ.model.SubjectKey
import com.pelnolin.allen.study.champ.model.TaskType

// ── 基底紙色 ─────────────────────────────────────────────
val ScPaper = Color(0xFFF5F0E8)
val ScPaperSoft = Color(0xFFF6F7F8)     // 背景
val ScPaper2 = Color(0xFFEDE6D8)
val ScInk = Color(0xFF1A2240)           // 主文字
val ScInk2 = Color(0xFF4A5070)
val ScInk3 = Color(0xFF8892A4)

// ── 學科／類型色碼 ────────────────────────────────────────
val ScAmber = Color(0xFFDE845A)
val ScJade = Color(0xFF8EC5A8)
val ScSky = Color(0xFF86B1EB)
val ScViolet = Color(0xFFB9AFE7)
val ScRose = Color(0xFFE85870)
val ScGold = Color(0xFFF5C842)
val ScCardBlue = Color(0xFF9CBFED)

/**
 * The when has no else branch, so a new SubjectKey value needs a color branch here before this
 * compiles.
 */
fun subjectColor(subject: SubjectKey): Color = when (subject) {
    SubjectKey.MATH -> ScAmber
    SubjectKey.CHINESE -> ScRose
    SubjectKey.ENGLISH -> ScJade
    SubjectKey.HISTORY -> ScGold
    SubjectKey.SCIENCE -> ScViolet
}

fun typeColor(type: TaskType): Color = when (type) {
    TaskType.TODO -> ScAmber
    TaskType.HABIT -> ScJade
    TaskType.COURSE -> ScSky
}
