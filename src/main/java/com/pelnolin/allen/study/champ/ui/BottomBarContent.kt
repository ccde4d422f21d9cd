/*
 * Builds the bottom area inside a BoxWithConstraints: a white NavigationBar, an optional add-menu
 * popup, an optional quick-text popup and a floating add button placed by the available width.
 * Which popup shows and how the button looks depend on MutableState holders passed in by the
 * caller. The button handlers write those same holders, so reading .value here recomposes the bar
 * whenever they change. A tap stops an active recording or else toggles the add menu. A long press
 * hands off to handleVoiceTask unless recognition or recording is already running, and while
 * recording the button shows a stop icon and the elapsed time.
 */
package com.pelnolin.allen.study.champ.ui

import android.content.Context
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.pelnolin.allen.study.champ.services.VoiceRecorder
import com.pelnolin.allen.study.champ.state.AppViewModel

/**
 * Every state holder is owned by the caller and shared with NavBarContent, AddMenu and
 * QuickAddInputSection, so a write in any of them reaches this layout; content() must run inside a
 * BoxWithConstraintsScope because it reads maxWidth and uses align.
 */
internal class BottomBarContent(
    private val viewModel: AppViewModel,
    private val context: Context,
    private val voiceRecorder: VoiceRecorder,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val uiScope: kotlinx.coroutines.CoroutineScope,
    private val recordPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val showAddMenu: MutableState<Boolean>,
    private val showQuickTextInput: MutableState<Boolean>,
    private val recordingMode: MutableState<Boolean>,
    private val recordingElapsedSeconds: MutableLongState,
    private val launchImagePicker: (PickVisualMediaRequest) -> Unit,
    private val quickInputText: MutableState<String>,
    private val textInputFocusRequester: androidx.compose.ui.focus.FocusRequester,
    private val quickInputSubmitting: MutableState<Boolean>
) {

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun BoxWithConstraintsScope.content() {
        // Horizontal geometry comes from the measured width: at maxWidth 400.dp, centerOffsetX is
        // 100.dp and arcHalf is 50.dp, which puts the button at x = 18.dp and the menu at x =
        // 10.dp.
        val centerOffsetX = maxWidth / 4
        val arcHalf = centerOffsetX / 2

        val density = androidx.compose.ui.platform.LocalDensity.current
        // Popup offsets take whole pixels, so the dp values are converted here; at density 2.0 the
        // menu sits 20 px right and 128 px up from the bottom-start corner.
        val menuOffset = IntOffset(
            x = with(density) { (arcHalf - 40.dp).roundToPx() },
            y = with(density) { (-64).dp.roundToPx() }
        )

        // Keep the quick input above the keyboard while it is shown
        val imeBottomPx = WindowInsets.ime.getBottom(density)
        // A positive inset means the keyboard is open, and the popup is lifted by exactly its
        // height.
        val quickInputOffset = if (imeBottomPx > 0) {
            IntOffset(x = 0, y = -imeBottomPx)
        } else {
            // With no keyboard, a fixed lift of 92.dp is used instead.
            val taskFlowPillPx = with(density) { (-92).dp.roundToPx() }
            IntOffset(x = 0, y = taskFlowPillPx)
        }

        NavigationBar(
            modifier = Modifier.fillMaxWidth(),
            containerColor = Color.White,
        ) {
            NavBarContent(
                viewModel = viewModel,
                voiceRecorder = voiceRecorder,
                showAddMenu = showAddMenu,
                showQuickTextInput = showQuickTextInput,
                recordingMode = recordingMode,
                recordingElapsedSeconds = recordingElapsedSeconds
            )
        }

        // There is no onDismissRequest, so this popup stays until showAddMenu is set to false, for
        // example by tapping the button again.
        if (showAddMenu.value) {
            Popup(
                alignment = Alignment.BottomStart,
                offset = menuOffset,
            ) {
                AddMenu(
                    viewModel = viewModel,
                    context = context,
                    voiceRecorder = voiceRecorder,
                    keyboardController = keyboardController,
                    uiScope = uiScope,
                    recordPermissionLauncher = recordPermissionLauncher,
                    launchImagePicker = launchImagePicker,
                    showAddMenu = showAddMenu,
                    showQuickTextInput = showQuickTextInput,
                    recordingMode = recordingMode,
                    quickInputText = quickInputText,
                    recordingElapsedSeconds = recordingElapsedSeconds
                )
            }
        }

        if (showQuickTextInput.value) {
            // Clearing the text as well as the flag means a reopened input starts empty rather
            // than with the abandoned draft.
            val dismiss = remember {
                {
                    showQuickTextInput.value = false
                    quickInputText.value = ""
                }
            }
            // focusable = true lets the text field inside take keyboard input; back press and
            // outside taps both run dismiss.
            Popup(
                alignment = Alignment.BottomCenter,
                offset = quickInputOffset,
                onDismissRequest = dismiss,
                properties = PopupProperties(
                    focusable = true,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                ),
            ) {
                QuickAddInputSection(
                    textInputFocusRequester = textInputFocusRequester,
                    viewModel = viewModel,
                    keyboardController = keyboardController,
                    quickInputText = quickInputText,
                    quickInputSubmitting = quickInputSubmitting,
                    showQuickTextInput = showQuickTextInput
                )
            }
        }

        // The button is centred vertically at the start edge of the box and then shifted right by
        // arcHalf minus 32.dp.
        val fabModifier = Modifier
            .align(Alignment.CenterStart)
            .offset(x = arcHalf - 32.dp, y = 0.dp)
            .testTag(TestTags.FAB_ADD_TASK)

        // Long press starts a voice task
        val handleLongPress = remember(viewModel, context, voiceRecorder, keyboardController, uiScope, recordPermissionLauncher) {
            {
                // This check keeps a second recording from starting, and keeps a recording from
                // starting while recognition is in progress.
                if (!viewModel.isMediaRecognizing && !recordingMode.value) {
                    handleVoiceTask(
                        viewModel = viewModel,
                        showAddMenu = showAddMenu,
                        showQuickTextInput = showQuickTextInput,
                        context = context,
                        recordPermissionLauncher = recordPermissionLauncher,
                        recordingMode = recordingMode,
                        voiceRecorder = voiceRecorder,
                        keyboardController = keyboardController,
                        uiScope = uiScope,
                        quickInputText = quickInputText,
                        recordingElapsedSeconds = recordingElapsedSeconds
                    )
                }
            }
        }

        // Tap stops an active recording, otherwise toggles the add menu
        val handleFabClick = remember(viewModel, voiceRecorder) {
            {
                // While recognition runs, taps are ignored entirely, including attempts to stop a
                // recording.
                if (!viewModel.isMediaRecognizing) {
                    if (recordingMode.value) {
                        stopRecording(
                            voiceRecorder = voiceRecorder,
                            viewModel = viewModel,
                            recordingMode = recordingMode,
                            recordingElapsedSeconds = recordingElapsedSeconds
                        )
                    } else {
                        // Closing the quick input first means the two popups are never both open
                        // after a tap.
                        showQuickTextInput.value = false
                        showAddMenu.value = !showAddMenu.value
                    }
                }
            }
        }

        // The first branch that matches wins, so a recording shows jade even if recognition is
        // also flagged; recognition alone gives ink at 25% alpha.
        val fabScrimColor = when {
            recordingMode.value -> com.pelnolin.allen.study.champ.ui.theme.ScJade
            viewModel.isMediaRecognizing -> com.pelnolin.allen.study.champ.ui.theme.ScInk.copy(alpha = 0.25f)
            else -> com.pelnolin.allen.study.champ.ui.theme.ScSky
        }

        // The shadow is drawn unclipped before the background so it falls outside the rounded
        // shape; the click handler is applied before padding, so the padded area also responds to
        // taps.
        Box(
            modifier = fabModifier
                .shadow(elevation = 10.dp, shape = RoundedCornerShape(22.dp), clip = false)
                .background(fabScrimColor, RoundedCornerShape(22.dp))
                .combinedClickable(
                    onLongClick = handleLongPress,
                    onClick = handleFabClick,
                )
                .padding(horizontal = 14.dp, vertical = 9.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Icon(
                    imageVector = if (recordingMode.value) Icons.Default.Stop else Icons.Default.Add,
                    contentDescription = "添加任务",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
                // The label reads longValue, so it recomposes each time the elapsed seconds
                // change, and it is only shown during recording.
                if (recordingMode.value) {
                    Text(
                        text = formatRecordingElapsed(recordingElapsedSeconds.longValue),
                        color = Color.White.copy(alpha = 0.92f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 10.sp
                    )
                }
            }
        }
    }
}
