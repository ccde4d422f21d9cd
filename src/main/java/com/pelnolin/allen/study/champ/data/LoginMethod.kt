/*
 * Maps each login method to its stored string and back; fromStorage returns null for unknown or
 * null input.
 */
package com.pelnolin.allen.study.champ.data

enum class LoginMethod(val storageValue: String) {
    PHONE(storageValue = "phone"),
    WECHAT(storageValue = "wechat");

    companion object {
        fun fromStorage(value: String?): LoginMethod? =
            entries.firstOrNull { it.storageValue == value }
    }
}
