/*
 * Wish record with an integer cost; status is a plain string defaulting to "active".
 */
package com.pelnolin.allen.study.champ.model

import java.util.UUID

data class Wish(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val cost: Int,
    val status: String = "active"
)
