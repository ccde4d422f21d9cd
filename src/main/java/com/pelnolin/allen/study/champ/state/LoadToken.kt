/*
 * Reads the saved session token from SessionPrefs with the view model's context.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.SessionPrefs

internal suspend fun AppViewModel.loadToken(): String? = SessionPrefs.loadToken(context)
