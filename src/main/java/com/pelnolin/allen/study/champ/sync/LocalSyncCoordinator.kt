/*
 * Pushes pending local changes one sync at a time: the mutex serializes calls, so loading, sending
 * and marking a batch as succeeded never interleave between callers.
 */
package com.pelnolin.allen.study.champ.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSyncCoordinator(
    private val store: LocalSyncStore,
    private val remote: RemoteSyncGateway,
) {
    private val mutex = Mutex()

    suspend fun sync(token: String?): Boolean {
        return mutex.withLock {
            if (token.isNullOrBlank()) return@withLock false
            val batch = store.loadPendingSyncBatch()
            if (batch.isEmpty) return@withLock false
            remote.syncLocalState(token, batch.toRequest())
            // Runs only if the remote call returned normally, so a thrown error leaves the batch
            // pending for the next sync.
            store.markSyncSucceeded(batch)
            true
        }
    }
}
