/*
 * Builds a full-width save button that writes the edited form back into the task. The caller owns
 * every MutableState passed in, and on click the button reads their current values. It then copies
 * the original task with those values, passes the copy to updateTask and sets selectedTab to
 * MainTab.TASKS. Fields that belong to one task type are kept only for that type and set to null
 * otherwise. A task switched to another type therefore drops the old type's data, even if the user
 * filled it in earlier.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.MainTab
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskFreq
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.ScSky

@androidx.compose.runtime.Composable
internal fun SaveTaskBar(
    task: StudyTask,
    viewModel: AppViewModel,
    title: androidx.compose.runtime.MutableState<String>,
    est: androidx.compose.runtime.MutableState<String>,
    type: androidx.compose.runtime.MutableState<TaskType>,
    subject: androidx.compose.runtime.MutableState<String>,
    deadline: androidx.compose.runtime.MutableState<java.time.LocalDate?>,
    freq: androidx.compose.runtime.MutableState<TaskFreq>,
    dow: androidx.compose.runtime.MutableState<Set<java.time.DayOfWeek>>,
    institution: androidx.compose.runtime.MutableState<String?>,
    content: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit
) {
    // The 16dp padding plus navigationBarsPadding keeps the button away from the screen edges and
    // above the system navigation bar inset.
    androidx.compose.foundation.layout.Box(
        modifier = androidx.compose.ui.Modifier
            .padding(16.dp)
            .navigationBarsPadding(),
        contentAlignment = androidx.compose.ui.Alignment.TopStart
    ) {
        // Example: an estimate of "45" saves 45 minutes and "abc" saves 30. The title is saved
        // exactly as typed, with no trimming or blank check, and the task id is kept from the
        // original through copy.
        androidx.compose.material3.Button(
            onClick = {
                val editedTitle = title.value
                // A non-numeric estimate falls back to 30 minutes
                val estMinutes = est.value.toIntOrNull() ?: 30
                viewModel.updateTask(
                    task.copy(
                        type = type.value,
                        title = editedTitle,
                        subject = subject.value,
                        est = estMinutes,
                        deadline = if (type.value == TaskType.TODO) {
                            deadline.value
                        } else {
                            // Any other type, such as HABIT or COURSE, stores a null deadline even
                            // if a date was picked.
                            null
                        },
                        freq = if (type.value == TaskType.HABIT) {
                            // The frequency survives only for HABIT tasks.
                            freq.value
                        } else {
                            null
                        },
                        dow = if (type.value == TaskType.COURSE) {
                            dow.value
                        } else {
                            null
                        },
                        institution = if (type.value == TaskType.COURSE) {
                            // Institution follows the same COURSE-only rule as dow.
                            institution.value
                        } else {
                            null
                        }
                    )
                )
                viewModel.selectedTab = MainTab.TASKS
            },
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .height(
                    56.dp
                ),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = ScSky
            ),
            content = content
        )
    }
}
