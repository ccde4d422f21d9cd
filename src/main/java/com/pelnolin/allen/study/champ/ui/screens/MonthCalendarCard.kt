package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.TestTags
import com.pelnolin.allen.study.champ.ui.theme.scAccent
import com.pelnolin.allen.study.champ.ui.theme.scInk
import com.pelnolin.allen.study.champ.ui.theme.scNavy

/** The selected date's month grid; a dot marks days with tasks and tapping a day selects it. */
@Composable
fun MonthCalendarCard(viewModel: AppViewModel) {
    val month = viewModel.monthMatrix()
    Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Labels run Sunday to Saturday, as each week row from monthMatrix lists its
                // days in the same order for the columns to line up.
                Text("周日"); Text("周一") ; Text("周二"); Text("周三"); Text("周四"); Text("周五"); Text("周六")
            }
            // Days outside the selected month become empty cells.
            month.map { day -> day.takeIf { it.month == viewModel.selectedDate.month } }.chunked(7).forEach { week ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    week.forEach { day ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            if (day == null) {
                                // A null day still takes a 38dp box, so SpaceBetween
                                // spaces every row alike and the columns stay aligned.
                                Box(modifier = Modifier.size(38.dp))
                            } else {
                                val selected = day == viewModel.selectedDate
                                // This runs one lookup per day cell on every recomposition
                                // of the grid.
                                val hasTask = viewModel.tasksForDate(day).isNotEmpty()
                                Column(
                                    modifier = Modifier
                                        .size(38.dp)
                                        .clip(RoundedCornerShape(21.dp))
                                        .background(if (selected) scAccent else scNavy.copy(alpha = 0.06f))
                                        .testTag(TestTags.calendarDay(day.toString()))
                                        .clickable { viewModel.selectedDate = day },
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center
                                ) {
                                    Text(day.dayOfMonth.toString(), color = if (selected) Color.White else scInk, fontSize = 12.sp)
                                    Spacer(Modifier.height(2.dp))
                                    // The dot is always drawn and is only made transparent
                                    // when there are no tasks, so day numbers sit at the
                                    // same height in every cell. On a selected day it
                                    // turns white because an accent dot would vanish on
                                    // the accent background.
                                    Box(modifier = Modifier.size(5.dp).clip(RoundedCornerShape(999.dp)).background(if (hasTask) (if (selected) Color.White else scAccent) else Color.Transparent))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
