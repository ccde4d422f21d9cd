/*
 * Payload for one sync: optional user state, plus task and wish upserts and deletions by id.
 */
package com.pelnolin.allen.study.champ.sync

data class LocalSyncRequest(
    val userState: SyncUserStatePayload?,
    val tasksUpsert: List<SyncTaskPayload>,
    val deletedTaskIds: List<String>,
    val wishesUpsert: List<SyncWishPayload>,
    val deletedWishIds: List<String>,
)
