package com.pelnolin.allen.study.champ.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.util.TaskParser

@Composable
private fun QuickAddInputSection(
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
                // Edits are dropped while a submission is pending, so the field keeps showing the
                // text that was sent.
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

private fun submitQuickInput(
    viewModel: AppViewModel,
    keyboardController: SoftwareKeyboardController?,
    quickInputText: MutableState<String>,
    quickInputSubmitting: MutableState<Boolean>,
    showQuickTextInput: MutableState<Boolean>,
) {
    val inputText = quickInputText.value.trim()
    // Blank input and re-entry during a pending submission both do nothing.
    if (inputText.isEmpty() || quickInputSubmitting.value) return

    // Only non-blank lines count, so "a\n\nb" counts as 2 lines and is multi-line.
    val lineCount = inputText.lineSequence().count { it.trim().isNotEmpty() }
    val availableSubjectLabels = viewModel.subjects.map { it.label }
    val availableInstitutionLabels = viewModel.institutions.map { it.label }
    // Labels are read from the view model at submit time.
    val parseOptions = TaskParser.ParseOptions(
        availableSubjects = availableSubjectLabels,
        availableInstitutions = availableInstitutionLabels,
    )
    if (lineCount > 1) {
        // Multi-line input is handed to the suggestion service when signed in
        if (viewModel.loggedIn) {
            // The flag is set before the request and cleared only in onFinish, so the field stays
            // locked and further submits are ignored until the callback runs.
            quickInputSubmitting.value = true
            keyboardController?.hide()
            viewModel.requestMediaTaskSuggestion(
                prompt = "请从这段文字里整理待添加任务",
                text = inputText,
                hasImage = false,
                hasAudio = false,
                fillEditor = true,
                onFinish = { quickInputSubmitting.value = false },
            )
            // This path leaves the text and the input section in place; the result goes to the
            // editor instead.
            return
        }
        val tasks = TaskParser.parseMultipleTasks(inputText, parseOptions)
        keyboardController?.hide()
        // If parsing yields no tasks, nothing is added but the input is still cleared and hidden.
        tasks.forEach { task ->
            viewModel.addTask(
                StudyTask(
                    type = task.type,
                    rawText = task.rawText,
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
        // Cleared only after every task is added.
        quickInputText.value = ""
        showQuickTextInput.value = false
    } else {
        val task = TaskParser.parseTask(inputText, parseOptions)
        keyboardController?.hide()
        viewModel.addTask(
            StudyTask(
                type = task.type,
                rawText = task.rawText,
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
