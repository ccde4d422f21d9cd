/*
 * Returns the last login method saved in session preferences, or null.
 */
package com.pelnolin.allen.study.champ.state

import com.pelnolin.allen.study.champ.data.LoginMethod
import com.pelnolin.allen.study.champ.data.SessionPrefs

internal fun AppViewModel.loadSavedLoginMethod(): LoginMethod? = SessionPrefs.loadLastLoginMethod(context)
