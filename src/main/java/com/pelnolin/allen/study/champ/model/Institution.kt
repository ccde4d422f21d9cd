/*
 * Describes a labelled colour entry whose id defaults to a random UUID.
 */
package com.pelnolin.allen.study.champ.model

import java.util.UUID

data class Institution(
    val id: String = UUID.randomUUID().toString(),
    val label: String,
    val colorHex: String,
)
