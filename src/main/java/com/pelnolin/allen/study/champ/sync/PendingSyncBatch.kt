/*
 * Snapshot of unsent local changes that converts into the request sent to the remote.
 */
package com.pelnolin.allen.study.champ.sync

data class PendingSyncBatch(
    val userStateDirty: Boolean,
    val userState: SyncUserStatePayload?,
    val tasks: List<SyncTaskPayload>,
    val deletedTaskIds: List<String>,
    val wishes: List<SyncWishPayload>,
    val deletedWishIds: List<String>,
) {
    /**
     * True only when the user state is clean and all four lists are empty; the coordinator then
     * skips the remote call.
     */
    val isEmpty: Boolean
        get() = !userStateDirty &&
            tasks.isEmpty() &&
            deletedTaskIds.isEmpty() &&
            wishes.isEmpty() &&
            deletedWishIds.isEmpty()

    fun toRequest(): LocalSyncRequest {
        return LocalSyncRequest(
            userState = if (userStateDirty) userState else null,
            tasksUpsert = tasks,
            deletedTaskIds = deletedTaskIds,
            wishesUpsert = wishes,
            deletedWishIds = deletedWishIds,
        )
    }
}
