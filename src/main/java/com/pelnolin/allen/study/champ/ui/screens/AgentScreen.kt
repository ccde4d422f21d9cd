/*
 * Runs the assistant tab, where a saveable flag swaps the whole screen between the statistics view
 * and the chat. The flag returns early, so only one of the two Scaffolds is ever composed. The
 * chat shows viewModel.agentMessages in a LazyColumn and adds a recognising row while the view
 * model reports media recognition. The bottom bar switches between a text field and a record
 * button. Typed text goes out through sendAgentMessage, and audio goes through the shared
 * startRecording and stopRecording helpers. Each bubble sends its suggested-task actions back to
 * the view model under its own message id.
 */
package com.pelnolin.allen.study.champ.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.pelnolin.allen.study.champ.model.AgentDecisionState
import com.pelnolin.allen.study.champ.model.AgentMessage
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.services.VoiceRecorder
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.formatRecordingElapsed
import com.pelnolin.allen.study.champ.ui.startRecording
import com.pelnolin.allen.study.champ.ui.stopRecording
import com.pelnolin.allen.study.champ.ui.swipeBack
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import com.pelnolin.allen.study.champ.ui.theme.ScInk3
import com.pelnolin.allen.study.champ.ui.theme.ScPaperSoft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The AGENT tab: the conversation with the study assistant. Its top bar opens the statistics
 * (the tab's label), which return to the conversation by back, edge swipe or the arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentScreen(viewModel: AppViewModel) {
    // rememberSaveable keeps the statistics view open across configuration changes and process
    // recreation, so rotating the device does not drop back to the chat.
    var showStats by rememberSaveable { mutableStateOf(false) }
    if (showStats) {
        // The BackHandler is composed only while statistics show, so system back closes them here
        // and is otherwise left to any outer handler.
        BackHandler { showStats = false }
        Scaffold(
            modifier = Modifier.swipeBack { showStats = false },
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = { showStats = false }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回对话")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = ScPaperSoft),
                )
            },
            containerColor = ScPaperSoft,
        ) { innerPadding ->
            Box(Modifier.padding(innerPadding)) { StatsScreen(viewModel) }
        }
        // The early return takes the list and the input bar out of composition. Their remembered
        // state, such as voice mode, starts over when the chat comes back. A recording in progress
        // is cancelled by AgentVoiceButton's onDispose.
        return
    }

    // The scroll effect below is keyed only on the message count, so changing an existing message,
    // such as its decision, does not scroll the list.
    val messages = viewModel.agentMessages
    val listState = rememberLazyListState()
    // Keeps the newest message in view as replies arrive.
    LaunchedEffect(messages.size) {
        // The guard skips the empty list, where lastIndex is -1. scrollToItem jumps without
        // animation.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("学霸助手") },
                actions = {
                    IconButton(onClick = { showStats = true }) {
                        Icon(Icons.Default.BarChart, contentDescription = MainTab.AGENT.label)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ScPaperSoft),
            )
        },
        bottomBar = { AgentInputBar(viewModel) },
        containerColor = ScPaperSoft,
    ) { innerPadding ->
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // No key is given, so items are identified by position. The contentType is looked up
            // through MessageItemContentType, which reads messages[index] for each index.
            items(
                count = messages.size,
                contentType = MessageItemContentType(NullMessageContentType, messages),
            ) { index -> AgentMessageItem(messages, index, viewModel) }
            // The recognising row is a separate trailing item, present only while
            // isMediaRecognizing is true.
            if (viewModel.isMediaRecognizing) {
                item { RecognizingRow(viewModel) }
            }
        }
    }
}

@Composable
private fun AgentInputBar(viewModel: AppViewModel) {
    // The draft text survives configuration changes through rememberSaveable. Voice mode uses
    // plain remember, so it resets to text mode when the activity is recreated.
    var input by rememberSaveable { mutableStateOf("") }
    val isVoiceMode = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Each request leaves voice mode so the field is there to take focus after the short delay.
    LaunchedEffect(viewModel.agentInputRequestFocus) {
        // The effect reruns each time the request counter changes. A value of 0 or below does
        // nothing, so the field does not take focus on first composition.
        if (viewModel.agentInputRequestFocus > 0) {
            isVoiceMode.value = false
            requestFocusAfterDelay(focusRequester)
        }
    }
    // Blank input is ignored; otherwise the trimmed text is sent and the field is cleared. For
    // example, "  明天数学 " sends "明天数学". The Enter key listener, the IME Send action and the send
    // button all call this, so they behave the same way.
    val submit = {
        if (input.isNotBlank()) {
            viewModel.sendAgentMessage(input.trim())
            input = ""
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Switching to voice removes the text field from composition, but the draft stays in input
        // and shows again when switching back.
        IconButton(onClick = { isVoiceMode.value = !isVoiceMode.value }) { VoiceModeToggleIcon(isVoiceMode) }
        if (isVoiceMode.value) {
            // weight(1f) gives the record button the width the text field and send button would
            // take.
            AgentVoiceButton(viewModel, Modifier.weight(1f))
        } else {
            // Hardware key events go to AgentScreenSubmitKeyListener, which gets the same submit
            // lambda. maxLines lets the field grow to four lines before it scrolls.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onKeyEvent(AgentScreenSubmitKeyListener(submit)),
                placeholder = { Text("输入消息，如“明天有个数学课”") },
                maxLines = 4,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { submit() }),
            )
            // This enabled check matches submit's blank check, so the button is greyed out exactly
            // when a tap would do nothing.
            IconButton(onClick = submit, enabled = input.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送")
            }
        }
    }
}

// Shown in the conversation while an image or recording is recognised, with the picked image;
// the app frame's overlay holds the cancel control.
@Composable
private fun RecognizingRow(viewModel: AppViewModel) {
    val context = LocalContext.current
    val uri = viewModel.recognizingImageUri
    // The producer reruns whenever the URI changes. A null URI sets the preview to null.
    val preview by produceState<android.graphics.Bitmap?>(null, uri) {
        value = uri?.let {
            // Decoding runs on Dispatchers.IO, off the main thread. Any exception, or a null
            // stream from openInputStream, becomes a null preview, and only the spinner and text
            // show.
            withContext(Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }.getOrNull()
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        preview?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(48.dp)) }
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Text("智能识别中，请稍后", color = ScInk)
    }
}

/**
 * One chat bubble. An assistant reply with suggested tasks lists them with check boxes while it is
 * pending, and offers cancel and confirm; afterwards it states the decision.
 */
@Composable
internal fun MessageBubble(
    viewModel: AppViewModel,
    message: AgentMessage,
    onOpenSuggestions: () -> Unit,
    onToggleTask: (String) -> Unit,
    onConfirmTasks: () -> Unit,
    onCancelTasks: () -> Unit,
) {
    val fromUser = message.fromUser
    // User messages sit at the end on an ink background with white text. Assistant messages sit at
    // the start on white with ink text.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(if (fromUser) ScInk else Color.White, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(message.text, color = if (fromUser) Color.White else ScInk, fontSize = 15.sp)
            // This returns from the Column's content lambda only, so a message without suggested
            // tasks shows its text alone.
            if (message.suggestedTasks.isEmpty()) return@Column
            // Only a pending decision lets the rows toggle. Confirmed or cancelled lists keep
            // their checks but are read-only.
            val pending = message.decision == AgentDecisionState.PENDING
            message.suggestedTasks.forEach { task ->
                val checked = task.id in message.selectedTaskIds
                // The whole row is the toggle target, so tapping the label flips the task too.
                // Role.Checkbox gives accessibility services the row's role.
                Row(
                    modifier = Modifier.toggleable(checked, enabled = pending, role = Role.Checkbox) { onToggleTask(task.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null, so the checkbox takes no clicks of its own and one
                    // tap toggles only once, through the row.
                    Checkbox(checked = checked, onCheckedChange = null, enabled = pending)
                    Box(Modifier.size(8.dp).background(viewModel.getSubjectColor(task.subject), RoundedCornerShape(4.dp)))
                    // For example, title 背单词, subject 英语 and est 30 give "背单词 · 英语 · 30分钟".
                    Text(
                        "${task.title} · ${task.subject} · ${task.est}分钟",
                        modifier = Modifier.padding(start = 6.dp),
                        color = ScInk,
                        fontSize = 14.sp,
                    )
                }
            }
            // A pending message shows view, cancel and confirm actions. A confirmed or cancelled
            // message shows a grey status line in place of the buttons.
            when (message.decision) {
                AgentDecisionState.PENDING -> Row {
                    TextButton(onClick = onOpenSuggestions) { Text("查看") }
                    TextButton(onClick = onCancelTasks) { Text("取消") }
                    TextButton(onClick = onConfirmTasks) { Text("确认添加") }
                }
                AgentDecisionState.CONFIRMED -> Text("已添加到任务列表", color = ScInk3, fontSize = 13.sp)
                AgentDecisionState.CANCELLED -> Text("已取消", color = ScInk3, fontSize = 13.sp)
            }
        }
    }
}

// Voice mode of the input: one tap starts recording, the next hands the audio to the view model,
// through the same recorder steps as the add button's voice entry.
@Composable
private fun AgentVoiceButton(viewModel: AppViewModel, modifier: Modifier) {
    val context = LocalContext.current
    val uiScope = rememberCoroutineScope()
    // The recorder is created once per composition of this button and lives until the button
    // leaves composition.
    val recorder = remember { VoiceRecorder(context) }
    val recording = remember { mutableStateOf(false) }
    val elapsed = remember { mutableLongStateOf(0L) }
    // On leaving composition, such as switching back to text mode or opening statistics, the flag
    // is cleared and the recorder is cancelled, so an unfinished recording is dropped.
    DisposableEffect(recorder) { onDispose { recording.value = false; recorder.cancel() } }
    val start = { startRecording(viewModel, recorder, uiScope, recording, elapsed) }
    // A denied permission shows a toast, and recording does not start.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else viewModel.showToast("需要麦克风权限才能语音添加")
    }
    // While recognition runs, the button is disabled unless a recording is under way, so a started
    // recording can still be stopped.
    Button(
        onClick = {
            when {
                // Checking recording first means a tap while recording always stops it, without
                // checking the permission again.
                recording.value -> stopRecording(recorder, viewModel, recording, elapsed)
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED -> start()
                else -> permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        enabled = recording.value || !viewModel.isMediaRecognizing,
        modifier = modifier,
    ) { Text(if (recording.value) "点击结束录音 ${formatRecordingElapsed(elapsed.longValue)}" else "点击开始录音") }
}
