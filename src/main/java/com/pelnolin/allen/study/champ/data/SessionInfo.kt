/*
 * Pairs an auth token with the RemoteUser it belongs to.
 */
package com.pelnolin.allen.study.champ.data

data class SessionInfo(
    val token: String,
    val user: RemoteUser
)
