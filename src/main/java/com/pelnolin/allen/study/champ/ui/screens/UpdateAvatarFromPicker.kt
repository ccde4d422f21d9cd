package com.pelnolin.allen.study.champ.ui.screens

import android.net.Uri

import com.pelnolin.allen.study.champ.state.AppViewModel

/**
 * Must run in a coroutine; a null uri is forwarded to updateAvatar unchanged.
 */
private suspend fun updateAvatarFromPicker(viewModel: AppViewModel, uri: Uri?) {
    viewModel.updateAvatar(uri)
}
