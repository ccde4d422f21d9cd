/*
 * Shows a quick-add text field and turns what the user submits into study tasks.
 * QuickAddInputSection connects three state holders owned by the caller (the text, a submitting
 * flag and section visibility) to the stateless QuickAddInput view, and passes its send action to
 * submitQuickInput. submitQuickInput trims the text. When the user is logged in, multi-line text
 * goes to the view model's suggestion request. Otherwise the text is parsed locally with
 * TaskParser, and each result is added through addTask. The field is then cleared and the section
 * hidden. While a suggestion request runs, the submitting flag blocks edits and repeat submits
 * until the request's onComplete callback clears it.
 */
package com.pelnolin.allen.study.champ.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.screens.requestFocusAfterDelay
import com.pelnolin.allen.study.champ.util.TaskParser

@Composable
internal fun QuickAddInputSection(
    viewModel: AppViewModel,
    textInputFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    quickInputText: MutableState<String>,
    quickInputSubmitting: MutableState<Boolean>,
    showQuickTextInput: MutableState<Boolean>,
) {
    QuickAddInput(
        value = quickInputText.value,
        submitting = quickInputSubmitting.value,
        onValueChange = { value ->
            if (!quickInputSubmitting.value) {
                // Edits are dropped while a suggestion request is in flight, so the field keeps
                // showing exactly the text that was sent.
                quickInputText.value = value
            }
        },
        onSubmit = {
            submitQuickInput(
                viewModel = viewModel,
                keyboardController = keyboardController,
                quickInputText = quickInputText,
                quickInputSubmitting = quickInputSubmitting,
                showQuickTextInput = showQuickTextInput,
            )
        },
        focusRequester = textInputFocusRequester,
    )
}

/** The quick-add field with its send button; it takes focus when it opens. */
@Composable
private fun QuickAddInput(
    value: String,
    submitting: Boolean,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    focusRequester: FocusRequester,
) {
    // Keyed on Unit, so focus is requested once each time the field enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { requestFocusAfterDelay(focusRequester) }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(24.dp),
        shadowElevation = 8.dp,
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f).focusRequester(focusRequester).testTag(TestTags.QUICK_ADD_INPUT),
                placeholder = { Text("例如：明天下午3点数学作业") },
                maxLines = 4,
            )
            // While submitting, the spinner takes the place of the send button, so a second
            // request cannot be started from the button.
            if (submitting) {
                CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp))
            } else {
                IconButton(onClick = onSubmit, modifier = Modifier.testTag(TestTags.QUICK_ADD_SUBMIT)) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "添加")
                }
            }
        }
    }
}

private fun submitQuickInput(
    viewModel: AppViewModel,
    keyboardController: SoftwareKeyboardController?,
    quickInputText: MutableState<String>,
    quickInputSubmitting: MutableState<Boolean>,
    showQuickTextInput: MutableState<Boolean>,
) {
    val inputText = quickInputText.value.trim()
    // Input that is blank or only whitespace is ignored, and so is a repeat submit while the
    // submitting flag is set.
    if (inputText.isEmpty() || quickInputSubmitting.value) return

    // Only non-blank lines count. "a\n\nb" gives 2 and takes the multi-line path, while "a\n   \n"
    // gives 1 and takes the single-task path.
    val lineCount = inputText.lineSequence().count { it.trim().isNotEmpty() }
    val availableSubjectLabels = viewModel.subjects.map { it.label }
    val availableInstitutionLabels = viewModel.institutions.map { it.label }
    // The view model's known subject and institution labels go to the parser so it can match them
    // in the text.
    val parseOptions = TaskParser.ParseOptions(
        subjectLabels = availableSubjectLabels,
        institutionLabels = availableInstitutionLabels,
    )
    if (lineCount > 1) {
        // Multi-line input is handed to the suggestion service when signed in
        if (viewModel.loggedIn) {
            // The flag is set before the request starts so the field and button lock at once. Only
            // the onComplete callback below clears it again.
            quickInputSubmitting.value = true
            keyboardController?.hide()
            viewModel.requestMediaTaskSuggestion(
                sourceLabel = "请从这段文字里整理待添加任务",
                text = inputText,
                showDialogOnSuccess = true,
                onComplete = { quickInputSubmitting.value = false },
            )
            // This path leaves the text and the input section in place; the result goes to the
            // suggestions dialog instead.
            return
        }
        // When the user is not logged in, multi-line text is parsed locally instead, and each
        // parsed entry becomes one task.
        val tasks = TaskParser.parseMultipleTasks(inputText, parseOptions)
        keyboardController?.hide()
        // Each parsed entry's rawText becomes the task title, and every other field is copied
        // across by the same name.
        tasks.forEach { task ->
            viewModel.addTask(
                StudyTask(
                    type = task.type,
                    title = task.rawText,
                    subject = task.subject,
                    est = task.est,
                    deadline = task.deadline,
                    startTime = task.startTime,
                    endTime = task.endTime,
                    freq = task.freq,
                    dow = task.dow,
                    institution = task.institution,
                    periodStart = task.periodStart,
                    periodEnd = task.periodEnd,
                )
            )
        }
        // The text is cleared and the section hidden only after every parsed task has been added.
        quickInputText.value = ""
        showQuickTextInput.value = false
    } else {
        // A single non-blank line is parsed as one task from the trimmed input, and it is mapped
        // the same way as in the multi-line branch.
        val task = TaskParser.parseTask(inputText, parseOptions)
        keyboardController?.hide()
        viewModel.addTask(
            StudyTask(
                type = task.type,
                title = task.rawText,
                subject = task.subject,
                est = task.est,
                deadline = task.deadline,
                startTime = task.startTime,
                endTime = task.endTime,
                freq = task.freq,
                dow = task.dow,
                institution = task.institution,
                periodStart = task.periodStart,
                periodEnd = task.periodEnd,
            )
        )
        quickInputText.value = ""
        showQuickTextInput.value = false
    }
}
