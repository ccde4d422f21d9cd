/*
 * A two-value enum whose ADD and EDIT constants let callers branch.
 */
package com.pelnolin.allen.study.champ.ui.screens

internal enum class InstitutionDialogMode {
    ADD,
    EDIT
}
