package com.pelnolin.allen.study.champ.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.services.VoiceRecorder
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.scAmber
import com.pelnolin.allen.study.champ.ui.theme.scJade
import com.pelnolin.allen.study.champ.ui.theme.scSky
import kotlinx.coroutines.CoroutineScope

/**
 * Floating add menu with three bubbles for text, voice and image entry. State arrives as
 * MutableState holders so the click handlers write directly into the caller's state, and the
 * caller sees the change on its next recomposition.
 */
@Composable
internal fun AddMenu(
    viewModel: AppViewModel,
    context: Context,
    voiceRecorder: VoiceRecorder,
    keyboardController: SoftwareKeyboardController?,
    uiScope: CoroutineScope,
    recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    launchImagePicker: (PickVisualMediaRequest) -> Unit,
    showAddMenu: MutableState<Boolean>,
    showQuickTextInput: MutableState<Boolean>,
    recordingMode: MutableState<Boolean>,
    quickInputText: MutableState<String>,
    recordingElapsedSeconds: MutableLongState,
) {
    // A damping ratio of 0.72 is below 1, so the scale-in overshoots slightly before it settles.
    // The 80.dp minimum width stops the bubbles narrowing below their labels.
    androidx.compose.animation.AnimatedVisibility(
        visible = true,
        modifier = Modifier.widthIn(min = 80.dp),
        enter = fadeIn() + scaleIn(animationSpec = spring(dampingRatio = 0.72f)),
        exit = fadeOut() + scaleOut(),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AddBubble(
                icon = Icons.Default.Keyboard,
                label = "文字",
                tint = scSky,
                onClick = { showAddMenu.value = false; showQuickTextInput.value = true },
            )
            // The handler gets every state holder and the permission launcher, so it can switch
            // modes and request microphone access itself.
            AddBubble(
                icon = Icons.Default.Mic,
                label = "语音",
                tint = scJade,
                onClick = {
                    handleVoiceTask(
                        viewModel,
                        showAddMenu,
                        showQuickTextInput,
                        context,
                        recordPermissionLauncher,
                        recordingMode,
                        voiceRecorder,
                        keyboardController,
                        uiScope,
                        quickInputText,
                        recordingElapsedSeconds,
                    )
                },
            )
            AddBubble(
                icon = Icons.Default.Image,
                label = "图片",
                tint = scAmber,
                onClick = {
                    handleImageTask(launchImagePicker, showAddMenu, showQuickTextInput)
                },
            )
        }
    }
}
