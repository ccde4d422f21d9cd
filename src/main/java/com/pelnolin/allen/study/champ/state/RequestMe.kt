/*
 * Suspending view-model extension that returns the remote user for a token, possibly null.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.RemoteApi
import com.pelnolin.allen.study.champ.data.RemoteUser

suspend fun AppViewModel.requestMe(token: String): RemoteUser? {
    return RemoteApi.fetchMe(token)
}
