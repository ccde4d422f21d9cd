/*
 * Returns the user state record held by the local repository, or null.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.db.entity.UserStateEntity

internal fun AppViewModel.loadStoredUserState(): UserStateEntity? = localRepo.loadUserState()
