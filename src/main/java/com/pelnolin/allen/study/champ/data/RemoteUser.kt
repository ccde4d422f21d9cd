package com.pelnolin.allen.study.champ.data

/**
 * A user's profile as returned by the server.
 */
data class RemoteUser(
    val id: Int,
    val account: String,
    val nickname: String?,
    val role: String?,
    val avatarIdx: Int,
    val points: Int,
    val streak: Int,
    val avatarUrl: String? = null
)
