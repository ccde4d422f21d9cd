/*
 * Persists the auth token and the last login method in the private "session" SharedPreferences
 * file, writing asynchronously through apply().
 */
package com.pelnolin.allen.study.champ.data

import android.content.Context

private const val PREFS_NAME = "session"
private const val KEY_TOKEN = "auth_token"
private const val KEY_LAST_LOGIN_METHOD = "last_login_method"

object SessionPrefs {
    fun saveToken(context: Context, token: String?) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .apply {
                // A null token removes the stored key instead of saving a null value.
                if (token == null) remove(KEY_TOKEN) else putString(KEY_TOKEN, token)
            }
            .apply()
    }

    fun loadToken(context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    fun saveLastLoginMethod(context: Context, method: LoginMethod) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_LOGIN_METHOD, method.storageValue)
            .apply()
    }

    /**
     * The stored string goes through LoginMethod.fromStorage, which receives null when nothing was
     * saved.
     */
    fun loadLastLoginMethod(context: Context): LoginMethod? =
        LoginMethod.fromStorage(
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_LOGIN_METHOD, null)
        )

    /**
     * Removes only the token; the last login method stays and can still be loaded after clear.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOKEN)
            .apply()
    }
}
