package com.pelnolin.allen.study.champ.sync

/**
 * Remote endpoint that receives one sync request together with its token.
 */
interface RemoteSyncGateway {
    suspend fun syncLocalState(token: String, request: LocalSyncRequest)
}
