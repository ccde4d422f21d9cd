/*
 * Counts the given tasks by type and by whether they are completed today, turns each done/total
 * pair into a ratio, and shows the results as one ring card for all tasks beside three bar cards,
 * one per task type. The filter is not stored here. The caller passes selectedType in, and every
 * card sends clicks back through onSelect, so highlighting only changes once the caller supplies
 * the new value. Both card composables take their fill from ratio(), which turns an empty category
 * into 0.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelnolin.allen.study.champ.model.StudyTask
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.ui.theme.scInk
import com.pelnolin.allen.study.champ.ui.theme.scInk2
import com.pelnolin.allen.study.champ.ui.theme.scInk3
import com.pelnolin.allen.study.champ.ui.theme.scPaperSoft
import com.pelnolin.allen.study.champ.ui.theme.scSky
import com.pelnolin.allen.study.champ.ui.theme.typeColor

@Composable
fun ProgressCards(
    allTasks: List<StudyTask>,
    selectedType: TaskType?,
    onSelect: (TaskType?) -> Unit
) {
    val totalDone = allTasks.count { it.completedToday }
    val total = allTasks.size
    val todoDone = allTasks.count { it.type == TaskType.TODO && it.completedToday }
    val todoTotal = allTasks.count { it.type == TaskType.TODO }
    val habitDone = allTasks.count { it.type == TaskType.HABIT && it.completedToday }
    val habitTotal = allTasks.count { it.type == TaskType.HABIT }
    val courseDone = allTasks.count { it.type == TaskType.COURSE && it.completedToday }
    val courseTotal = allTasks.count { it.type == TaskType.COURSE }

    Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This card is selected exactly when no type filter is active. Its click always sends
            // null, so clicking it while it is already selected leaves the filter unchanged.
            OverallProgressCard(
                modifier = Modifier.weight(1f),
                done = totalDone,
                total = total,
                ratio = ratio(totalDone, total),
                selected = selectedType == null,
                onClick = { onSelect(null) }
            )
            TypeProgressCard(Modifier.weight(1f), "待办", todoDone, todoTotal, ratio(todoDone, todoTotal), selectedType == TaskType.TODO, selectedType == null, typeColor(TaskType.TODO)) { onSelect(if (selectedType == TaskType.TODO) null else TaskType.TODO) }
            TypeProgressCard(Modifier.weight(1f), "习惯", habitDone, habitTotal, ratio(habitDone, habitTotal), selectedType == TaskType.HABIT, selectedType == null, typeColor(TaskType.HABIT)) { onSelect(if (selectedType == TaskType.HABIT) null else TaskType.HABIT) }
            TypeProgressCard(Modifier.weight(1f), "课程", courseDone, courseTotal, ratio(courseDone, courseTotal), selectedType == TaskType.COURSE, selectedType == null, typeColor(TaskType.COURSE)) { onSelect(if (selectedType == TaskType.COURSE) null else TaskType.COURSE) }
        }
    }
}

/**
 * Draws the overall ratio as a ring with a percentage in the middle and the done/total count below
 * it; the background tint appears only when selected.
 */
@Composable
private fun OverallProgressCard(
    modifier: Modifier = Modifier,
    done: Int,
    total: Int,
    ratio: Float,
    selected: Boolean,
    onClick: () -> Unit
) {
    val accent = scSky
    val trackColor = accent.copy(alpha = 0.14f)

    Box(
        modifier = modifier
            .height(96.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) accent.copy(alpha = 0.1f) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                Canvas(modifier = Modifier.size(58.dp)) {
                    // The stroke is centred on the arc path, so the arc is inset by half the
                    // stroke and shrunk by the full stroke to keep it inside the canvas. For
                    // example, a 5.5dp stroke on the 58dp canvas gives a 52.5dp arc box starting
                    // 2.75dp in.
                    val strokeWidth = 5.5.dp.toPx()
                    val inset = strokeWidth / 2
                    val arcSize = Size(size.width - strokeWidth, size.height - strokeWidth)
                    val arcTopLeft = Offset(inset, inset)

                    // The full-circle track is drawn first so that the progress arc paints over
                    // it. A start angle of -90 degrees puts the start at the top.
                    drawArc(
                        color = trackColor,
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = arcTopLeft,
                        size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                    // The sweep grows clockwise from the top in proportion to the clamped ratio;
                    // for example, 0.5 gives 180 degrees.
                    drawArc(
                        color = accent,
                        startAngle = -90f,
                        sweepAngle = ratio.coerceIn(0f, 1f) * 360f,
                        useCenter = false,
                        topLeft = arcTopLeft,
                        size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                    )
                }
                // The percentage is truncated, not rounded: 2 of 3 gives 66.66, shown as 66%. With
                // no tasks a dash is shown instead of 0%, even though ratio() returns 0 in that
                // case.
                Text(
                    text = if (total == 0) "—" else "${(ratio * 100).toInt()}%",
                    color = if (selected) accent else scInk,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // An empty task list gets its own label here instead of 0/0.
            Text(
                text = if (total == 0) "暂无" else "$done/$total",
                color = scInk3,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Has three visual states. Selected shows a solid accent background with white text and bar. The
 * all state, when no filter is set, shows a light accent tint with accent text. Otherwise the card
 * is muted, which happens while a different type is selected.
 */
@Composable
private fun TypeProgressCard(
    modifier: Modifier = Modifier,
    label: String,
    done: Int,
    total: Int,
    ratio: Float,
    selected: Boolean,
    all: Boolean,
    accent: Color,
    onClick: () -> Unit
) {
    // When selected, the bar sits on the solid accent background, so the track and fill switch to
    // white variants to stay visible.
    val trackColor = if (selected) Color.White.copy(alpha = 0.28f) else accent.copy(alpha = 0.14f)
    val progressColor = if (selected) Color.White else accent

    Box(
        modifier = modifier
            .height(96.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (selected) accent
                else if (all) accent.copy(alpha = 0.1f)
                else scPaperSoft
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // SpaceBetween pins the label to the top and the bar to the bottom, leaving the count in
        // between within the fixed 96dp height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = label,
                color = when {
                    selected -> Color.White.copy(alpha = 0.88f)
                    all -> accent
                    else -> scInk2
                },
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
            // Unlike the overall card, an empty category shows 0/0 here with no placeholder.
            Text(
                text = "$done/$total",
                color = when {
                    selected -> Color.White
                    all -> accent
                    else -> scInk
                },
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge
            )
            // The outer box is the full-width track. The 999dp corner radius is far more than half
            // of the 5dp height, so both ends come out fully rounded.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .background(trackColor, RoundedCornerShape(999.dp))
            ) {
                // The fill takes the clamped fraction of the track width: 3 of 4 gives 0.75 of the
                // width, and 0 leaves no visible fill.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(ratio.coerceIn(0f, 1f))
                        .background(progressColor, RoundedCornerShape(999.dp))
                )
            }
        }
    }
}

/**
 * A zero total returns 0 so there is no division by zero. toFloat runs before dividing, so 3 and 4
 * give 0.75 rather than the integer result 0. A done larger than total would give more than 1,
 * which both cards clamp before drawing.
 */
private fun ratio(done: Int, total: Int): Float = if (total == 0) 0f else done.toFloat() / total
