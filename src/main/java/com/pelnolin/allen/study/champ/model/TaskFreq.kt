/*
 * The two repeat frequencies a task can carry: daily or weekday.
 */
package com.pelnolin.allen.study.champ.model

enum class TaskFreq { DAILY, WEEKDAY }
