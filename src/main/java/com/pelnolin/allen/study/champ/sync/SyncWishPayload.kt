/*
 * Bundles one wish's identity, cost, status and ordering into an immutable sync value.
 */
package com.pelnolin.allen.study.champ.sync

data class SyncWishPayload(
    val id: String,
    val name: String,
    val cost: Int,
    val status: String,
    val sortOrder: Int
)
