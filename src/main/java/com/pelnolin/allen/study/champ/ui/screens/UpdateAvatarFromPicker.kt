package com.pelnolin.allen.study.champ.ui.screens

import android.net.Uri

import com.pelnolin.allen.study.champ.state.AppViewModel

/**
 * Must run in a coroutine; a null uri (the picker was cancelled) changes nothing.
 */
internal suspend fun updateAvatarFromPicker(viewModel: AppViewModel, uri: Uri?) {
    uri?.let { viewModel.updateAvatar(it) }
}
