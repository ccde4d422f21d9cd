/*
 * Builds the floating add menu with text, voice and image entries, and holds the voice-recording
 * and image-picking steps its entries trigger. Every function changes screen state through
 * MutableState holders owned by the caller, so the caller's UI reacts to the flags set here. The
 * voice path runs handleVoiceTask, then startRecording once the microphone is allowed, and later
 * stopRecording. startRecording runs a once-a-second counter on uiScope that keeps looping until
 * stopRecording turns recordingMode off. stopRecording hands the finished file to the view model.
 */
package com.pelnolin.allen.study.champ.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelnolin.allen.study.champ.services.VoiceRecorder
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import com.pelnolin.allen.study.champ.ui.theme.scAmber
import com.pelnolin.allen.study.champ.ui.theme.scJade
import com.pelnolin.allen.study.champ.ui.theme.scSky
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * AddMenu never reads showAddMenu itself. Each entry sets it to false, and the caller decides
 * whether the menu is still composed.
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
    // The 80.dp minimum width stops the bubbles narrowing below their labels. The state starts
    // hidden and targets shown, so the scale-in plays each time the menu opens.
    androidx.compose.animation.AnimatedVisibility(
        visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
        modifier = Modifier.widthIn(min = 80.dp),
        enter = fadeIn() + scaleIn(animationSpec = spring(dampingRatio = 0.72f)),
        exit = fadeOut() + scaleOut(),
    ) {
        // Stacks the three entries vertically, 10.dp apart and centred, inside the animated
        // container.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The text entry only swaps the menu for the quick text input. It touches no
            // permission, keyboard or recorder state.
            AddBubble(
                icon = Icons.Default.Keyboard,
                label = "文字",
                tint = scSky,
                onClick = { showAddMenu.value = false; showQuickTextInput.value = true },
            )
            // The voice entry forwards every holder because handleVoiceTask may start recording at
            // once and needs the recorder, scope and counters then.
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
            // The image entry closes the menu and the quick input before the picker opens.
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

/** One entry of the add menu: a white pill with a tinted icon and its label. */
@Composable
private fun AddBubble(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    // Surface with onClick makes the whole pill clickable and gives it the 6.dp shadow that lifts
    // it off the content behind.
    Surface(onClick = onClick, shape = RoundedCornerShape(20.dp), color = Color.White, shadowElevation = 6.dp) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the label Text beside the icon already names the
            // entry.
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
            Text(label, color = ScInk, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Closes the menu and the quick input, then records at once when the microphone is allowed, or
 * asks for it first (the permission result starts the recording).
 */
internal fun handleVoiceTask(
    viewModel: AppViewModel,
    showAddMenu: MutableState<Boolean>,
    showQuickTextInput: MutableState<Boolean>,
    context: Context,
    recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recordingMode: MutableState<Boolean>,
    voiceRecorder: VoiceRecorder,
    keyboardController: SoftwareKeyboardController?,
    uiScope: CoroutineScope,
    quickInputText: MutableState<String>,
    recordingElapsedSeconds: MutableLongState,
) {
    // Both overlays are closed first, so the recording UI never appears on top of the menu or the
    // quick input.
    showAddMenu.value = false
    showQuickTextInput.value = false
    // Any half-typed quick input is discarded when switching to voice.
    quickInputText.value = ""
    // The safe call makes this a no-op when no keyboard controller is available.
    keyboardController?.hide()
    // When the microphone is already allowed, recording starts immediately. Otherwise the system
    // permission dialog is launched and nothing is recorded here.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        startRecording(viewModel, voiceRecorder, uiScope, recordingMode, recordingElapsedSeconds)
    } else {
        recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/** Starts the recorder and counts the seconds while recordingMode stays on. */
internal fun startRecording(
    viewModel: AppViewModel,
    voiceRecorder: VoiceRecorder,
    uiScope: CoroutineScope,
    recordingMode: MutableState<Boolean>,
    recordingElapsedSeconds: MutableLongState,
) {
    // If the recorder fails to start, a toast is shown, recordingMode stays unchanged and no
    // counter coroutine is launched.
    if (!voiceRecorder.start()) {
        viewModel.showToast("无法开始录音，请稍后再试")
        return
    }
    // The counter is reset before recordingMode turns on, so the recording display starts at 00:00
    // rather than at a stale value.
    recordingElapsedSeconds.longValue = 0L
    recordingMode.value = true
    // The counter coroutine ends on its own at the first wake-up after recordingMode becomes
    // false.
    uiScope.launch {
        while (recordingMode.value) {
            delay(1_000)
            // The flag is checked again after the delay, so a stop that lands mid-second adds no
            // extra second. For example, stopping at 2.4s leaves the count at 2.
            if (recordingMode.value) recordingElapsedSeconds.longValue += 1
        }
    }
}

/** Ends the recording and hands the audio to the view model for task suggestions. */
internal fun stopRecording(
    voiceRecorder: VoiceRecorder,
    viewModel: AppViewModel,
    recordingMode: MutableState<Boolean>,
    recordingElapsedSeconds: MutableLongState,
) {
    // Turning the mode off first ends the counter loop, and resetting the seconds clears the
    // display before the recorder is stopped.
    recordingMode.value = false
    recordingElapsedSeconds.longValue = 0L
    val audioFile = voiceRecorder.stop()
    // A null file means nothing usable was recorded, so only a toast is shown and no suggestion
    // request is made.
    if (audioFile == null) {
        viewModel.showToast("录音失败，请重试")
        return
    }
    // The fixed sourceLabel is sent together with the audio file as the request's prompt text.
    viewModel.requestVoiceTaskSuggestion(sourceLabel = "请从这段语音里整理待添加任务", audioFile = audioFile)
}

/** Elapsed recording time as mm:ss. */
internal fun formatRecordingElapsed(seconds: Long): String = "%02d:%02d".format(seconds / 60, seconds % 60)

/** Closes the menu and the quick input and opens the system photo picker for images. */
internal fun handleImageTask(
    launchImagePicker: (PickVisualMediaRequest) -> Unit,
    showAddMenu: MutableState<Boolean>,
    showQuickTextInput: MutableState<Boolean>,
) {
    showAddMenu.value = false
    showQuickTextInput.value = false
    // ImageOnly limits the picker to images. The selected result is delivered through whatever
    // launchImagePicker is wired to.
    launchImagePicker(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
