/*
 * Source of pending local changes, whose batch is marked succeeded after the remote accepts it.
 */
package com.pelnolin.allen.study.champ.sync

interface LocalSyncStore {
    fun loadPendingSyncBatch(): PendingSyncBatch
    fun markSyncSucceeded(batch: PendingSyncBatch)
}
