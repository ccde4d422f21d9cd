/*
 * Names the two modes a setting dialog opens in: adding or editing.
 */
package com.pelnolin.allen.study.champ.ui.screens

internal enum class SettingDialogMode {
    ADD,
    EDIT
}
