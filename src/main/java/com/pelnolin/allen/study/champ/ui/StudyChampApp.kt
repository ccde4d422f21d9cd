/*
 * Builds the root UI from a Scaffold whose content follows viewModel.selectedTab and whose bottom
 * bar appears only on tabs in bottomBarTabs. The menu, quick-input and recording flags, the
 * elapsed-seconds counter, the focus requester and both activity launchers are created once in
 * StudyChampApp and passed by reference into BottomBarContent and the recording helpers, so every
 * popup and callback reads and writes the same state. The recognizing card and the toast sit in an
 * outer Box above the Scaffold. The suggested-tasks dialog is driven only by the view model's
 * active suggestion message.
 */
package com.pelnolin.allen.study.champ.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.AgentMessage
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.services.VoiceRecorder
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.screens.AddWishScreen
import com.pelnolin.allen.study.champ.ui.screens.AgentScreen
import com.pelnolin.allen.study.champ.ui.screens.CalendarScreen
import com.pelnolin.allen.study.champ.ui.screens.EditProfileScreen
import com.pelnolin.allen.study.champ.ui.screens.EditTaskScreen
import com.pelnolin.allen.study.champ.ui.screens.IdiomDetailScreen
import com.pelnolin.allen.study.champ.ui.screens.InstitutionSettingsScreen
import com.pelnolin.allen.study.champ.ui.screens.LoginScreen
import com.pelnolin.allen.study.champ.ui.screens.ProfileScreen
import com.pelnolin.allen.study.champ.ui.screens.SettingsScreen
import com.pelnolin.allen.study.champ.ui.screens.SubjectSettingsScreen
import com.pelnolin.allen.study.champ.ui.screens.TasksScreen
import com.pelnolin.allen.study.champ.ui.screens.WeeklyTasksScreen
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import kotlinx.coroutines.delay

/** How long a toast that is not persistent stays on screen. */
private const val TOAST_MILLIS = 2_000L

/**
 * The app's frame: the screen of the selected tab, the bottom bar with the add button on the main
 * tabs, the toast, the suggested-tasks dialog and the overlay shown while media is recognized.
 */
@Composable
fun StudyChampApp(viewModel: AppViewModel) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val uiScope = rememberCoroutineScope()
    // Remembered without keys, so one recorder, together with the MediaRecorder and file it holds,
    // lives across recompositions; a fresh instance would have no handle on a recording that is
    // already running.
    val voiceRecorder = remember { VoiceRecorder(context) }
    // These states live here rather than in BottomBarContent because that class is rebuilt on
    // every recomposition of the bottom bar and keeps no state of its own.
    val showAddMenu = remember { mutableStateOf(false) }
    val showQuickTextInput = remember { mutableStateOf(false) }
    val recordingMode = remember { mutableStateOf(false) }
    val recordingElapsedSeconds = remember { mutableLongStateOf(0L) }
    val quickInputText = remember { mutableStateOf("") }
    val quickInputSubmitting = remember { mutableStateOf(false) }
    val textInputFocusRequester = remember { FocusRequester() }

    // The callback receives a list of URIs. Only a list of more than one image selects the plural
    // prompt, and a single image gets the singular one.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        viewModel.requestImageTaskSuggestion(
            sourceLabel = if (uris.size > 1) "请从这些图片里整理待添加任务" else "请从这张图片里整理待添加任务",
            imageUris = uris,
        )
    }
    // The callback runs after the system dialog closes. A grant starts recording with the same
    // shared flag and counter the FAB reads. A denial only shows a toast and leaves recordingMode
    // false.
    val recordPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startRecording(viewModel, voiceRecorder, uiScope, recordingMode, recordingElapsedSeconds)
        } else {
            viewModel.showToast("需要麦克风权限才能语音添加")
        }
    }
    // Keyed on voiceRecorder, which the keyless remember above never replaces. The result of
    // RecorderDisposer is therefore disposed only when StudyChampApp leaves composition.
    DisposableEffect(voiceRecorder) { RecorderDisposer(voiceRecorder) }

    // The outer Box lets the recognizing card and the toast align against the whole screen.
    // Because they are composed after the Scaffold, they draw on top of it.
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                if (viewModel.selectedTab in bottomBarTabs) {
                    // BoxWithConstraints supplies the maxWidth that content() uses to place the
                    // FAB and the add menu.
                    BoxWithConstraints {
                        // content() is an extension on BoxWithConstraintsScope declared inside
                        // BottomBarContent, so it needs both receivers. The BoxWithConstraints
                        // block provides the scope, and with() provides the instance.
                        with(
                            BottomBarContent(
                                viewModel = viewModel,
                                context = context,
                                voiceRecorder = voiceRecorder,
                                keyboardController = keyboardController,
                                uiScope = uiScope,
                                recordPermissionLauncher = recordPermissionLauncher,
                                showAddMenu = showAddMenu,
                                showQuickTextInput = showQuickTextInput,
                                recordingMode = recordingMode,
                                recordingElapsedSeconds = recordingElapsedSeconds,
                                launchImagePicker = { imagePicker.launch(it) },
                                quickInputText = quickInputText,
                                textInputFocusRequester = textInputFocusRequester,
                                quickInputSubmitting = quickInputSubmitting,
                            )
                        ) { content() }
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
                // Each tab maps to exactly one screen. The Scaffold padding already clears the
                // bottom bar, and consumeWindowInsets stops inset modifiers inside the screens
                // from adding that space a second time.
                when (viewModel.selectedTab) {
                    MainTab.TASKS -> TasksScreen(viewModel)
                    MainTab.CALENDAR -> CalendarScreen(viewModel)
                    MainTab.AGENT -> AgentScreen(viewModel)
                    MainTab.PROFILE -> ProfileScreen(viewModel)
                    MainTab.LOGIN -> LoginScreen(viewModel)
                    MainTab.SETTINGS -> SettingsScreen(viewModel)
                    MainTab.EDIT_PROFILE -> EditProfileScreen(viewModel)
                    MainTab.ADD_WISH -> AddWishScreen(viewModel)
                    MainTab.EDIT_TASK -> EditTaskScreen(viewModel)
                    MainTab.SUBJECT_SETTINGS -> SubjectSettingsScreen(viewModel)
                    MainTab.INSTITUTION_SETTINGS -> InstitutionSettingsScreen(viewModel)
                    MainTab.IDIOM_DETAIL -> IdiomDetailScreen(viewModel)
                    MainTab.WEEKLY_TASKS -> WeeklyTasksScreen(viewModel)
                }
            }
        }

        // While this flag is set, the FAB in BottomBarContent also ignores taps and long presses.
        // This card's button is then the shown way to end recognition.
        if (viewModel.isMediaRecognizing) {
            Surface(
                modifier = Modifier.align(Alignment.Center),
                shape = RoundedCornerShape(16.dp),
                shadowElevation = 8.dp,
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator()
                    Text("正在识别任务…")
                    TextButton(
                        onClick = viewModel::cancelMediaRecognizing,
                        modifier = Modifier.testTag(TestTags.MEDIA_RECOGNIZING_CANCEL),
                    ) { Text("取消识别") }
                }
            }
        }

        // A persistent toast stays until it is tapped or replaced; any other goes by itself.
        val toast = viewModel.toastText
        // A non-persistent toast's timer is keyed on its text. If "A" shows at 0 ms and "B"
        // replaces it at 1500 ms, A's effect is cancelled and B goes at 3500 ms. Showing the same
        // text again does not restart the timer.
        if (toast != null) {
            if (!viewModel.toastPersistent) {
                LaunchedEffect(toast) {
                    delay(TOAST_MILLIS)
                    viewModel.dismissToast()
                }
            }
            // statusBarsPadding comes before the 16dp top padding, so the toast sits 16dp below
            // the status bar. clickable comes after the padding, so only the surface itself, not
            // its 24dp side margins, dismisses on tap.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 16.dp, start = 24.dp, end = 24.dp)
                    .clickable { viewModel.dismissToast() },
                shape = RoundedCornerShape(20.dp),
                color = ScInk.copy(alpha = 0.9f),
            ) {
                Text(toast, color = Color.White, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
            }
        }
    }

    // AlertDialog opens in its own window, so its place outside the Box does not affect layout. It
    // stays up until one of the view model calls clears activeSuggestionMessage.
    viewModel.activeSuggestionMessage?.let { SuggestedTasksDialog(viewModel, it) }
}

/**
 * The tasks a suggestion offers, each with a check box; confirm adds the checked ones, cancel
 * declines them, and a tap outside only closes the dialog.
 */
@Composable
private fun SuggestedTasksDialog(viewModel: AppViewModel, message: AgentMessage) {
    // A back press or a tap outside routes here and only closes the dialog. Confirm and cancel
    // each go through their own calls.
    AlertDialog(
        onDismissRequest = viewModel::closeSuggestedTasks,
        title = { Text("添加这些任务？") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // Blank accompanying text is skipped, so the dialog does not show an empty line
                // above the tasks.
                if (message.text.isNotBlank()) {
                    Text(message.text, style = MaterialTheme.typography.bodyMedium)
                }
                // Checked state is read from message.selectedTaskIds on each recomposition. A
                // toggle flips only after the view model hands back a message with the updated
                // ids.
                message.suggestedTasks.forEach { task ->
                    val checked = task.id in message.selectedTaskIds
                    // The whole row is the toggle. With onCheckedChange null, the Checkbox below
                    // takes no clicks of its own, so a tap anywhere in the row toggles once and
                    // accessibility exposes one checkbox.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(value = checked, role = Role.Checkbox) {
                                viewModel.toggleSuggestedTask(message.id, task.id)
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = checked, onCheckedChange = null)
                        Text(task.title)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.confirmSuggestedTasks(message.id) }) { Text("添加") }
        },
        dismissButton = {
            Row {
                // Select-all appears only when there are at least two tasks, since a single task's
                // row already toggles it.
                if (message.suggestedTasks.size > 1) {
                    TextButton(onClick = { viewModel.selectAllSuggestedTasks(message.id) }) { Text("全选") }
                }
                TextButton(onClick = { viewModel.cancelSuggestedTasks(message.id) }) { Text("取消") }
            }
        },
    )
}
