/*
 * Fixed set of subjects, each paired with a Chinese display label.
 */
package com.pelnolin.allen.study.champ.model

enum class SubjectKey(val label: String) {
    MATH("数学"),
    CHINESE("语文"),
    ENGLISH("英语"),
    HISTORY("历史"),
    SCIENCE("理综")
}
