/*
 * Enumerates tabs, each with a fixed display label.
 */
package com.pelnolin.allen.study.champ.model

/**
 * Reordering constants changes their ordinal values and the order of values().
 */
enum class MainTab(val label: String) {
    TASKS("任务"),
    CALENDAR("日历"),
    AGENT("统计"),
    PROFILE("我的"),
    LOGIN("登录"),
    SETTINGS("设置"),
    EDIT_PROFILE("编辑资料"),
    ADD_WISH("新增愿望"),
    EDIT_TASK("编辑任务"),
    SUBJECT_SETTINGS("科目设置"),
    INSTITUTION_SETTINGS("机构设置"),
    IDIOM_DETAIL("成语详情"),
    WEEKLY_TASKS("本周任务")
}
