/*
 * Immutable subject record whose id defaults to a fresh random UUID string.
 */
package com.pelnolin.allen.study.champ.model

import java.util.UUID

data class Subject(
    val id: String = UUID.randomUUID().toString(),
    val key: String,
    val label: String,
    val colorHex: String
)
