/*
 * Three kinds of task, each paired with a Chinese display label.
 */
package com.pelnolin.allen.study.champ.model

enum class TaskType(val label: String) {
    TODO("待办"),
    HABIT("习惯"),
    COURSE("课程")
}
