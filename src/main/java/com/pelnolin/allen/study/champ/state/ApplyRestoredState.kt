/*
 * Copies a saved login method, stored user record and session token back into the view model.
 * Progress fields come back whenever a record exists. Profile fields and the avatar come back only
 * when a token is present.
 */
package com.pelnolin.allen.study.champ.state

import android.graphics.BitmapFactory
import com.pelnolin.allen.study.champ.data.LoginMethod
import com.pelnolin.allen.study.champ.db.entity.UserStateEntity
import java.io.File
import java.time.LocalDate

internal fun AppViewModel.applyRestoredState(
    savedLoginMethod: LoginMethod?,
    stored: UserStateEntity?,
    token: String?
) {
    lastLoginMethod = savedLoginMethod
    stored?.let {
        points = it.points
        totalPoints = it.totalPoints
        streak = it.streak
        // A check-in string that does not parse becomes null instead of failing the restore.
        lastCheckInDate = it.lastCheckIn?.let { stamp ->
            runCatching { LocalDate.parse(stamp) }.getOrNull()
        }
    }
    if (token != null) {
        authToken = token
        stored?.let {
            userName = it.userName
            userRole = it.userRole
            avatarIdx = it.avatarIdx
            avatarUrl = it.avatarUrl
        }
        // Prefer the cached avatar image; otherwise fetch it from the stored URL
        val cachedAvatarFile = File(context.cacheDir, "avatar_cache.png")
        if (cachedAvatarFile.exists()) {
            avatarBitmap = BitmapFactory.decodeFile(cachedAvatarFile.absolutePath)
        } else if (avatarUrl != null) {
            // With no stored record, avatarUrl here still holds whatever value it had before.
            loadAvatarBitmap(avatarUrl!!)
        }
    }
}
