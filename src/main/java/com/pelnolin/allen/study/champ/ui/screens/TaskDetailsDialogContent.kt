/*
 * Lays out the body of a task details dialog as a padded column holding one horizontal pager over
 * the given tasks. Institution and subject colors come in as lookup functions rather than fixed
 * values. The running task id is passed through to each page unchanged. The same PagerState both
 * drives the pager and is handed to every page, so the caller owns the scroll position.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelnolin.allen.study.champ.model.StudyTask

class TaskDetailsDialogContent(
    private val pagerState: PagerState,
    private val tasks: List<StudyTask>,
    private val getInstitutionColor: (String) -> Color,
    private val getSubjectColor: (String) -> Color,
    private val runningTaskId: String?,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each page receives the full task list together with the shared pager state, which is
            // the same object that drives this pager.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth(),
            ) { page ->
                TaskDetailsPage(
                    tasks = tasks,
                    getInstitutionColor = getInstitutionColor,
                    getSubjectColor = getSubjectColor,
                    runningTaskId = runningTaskId,
                    pagerState = pagerState,
                )
            }
        }
    }
}
