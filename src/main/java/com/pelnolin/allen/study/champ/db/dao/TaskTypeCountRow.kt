package com.pelnolin.allen.study.champ.db.dao

/** Projection for completion counts grouped by task type. */
data class TaskTypeCountRow(
    val type: String,
    val count: Int,
)
