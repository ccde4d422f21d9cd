/*
 * Carries the user's point, streak and optional check-in state as one immutable sync value.
 */
package com.pelnolin.allen.study.champ.sync

data class SyncUserStatePayload(
    val points: Int,
    val totalPoints: Int,
    val streak: Int,
    val lastCheckIn: String?
)
