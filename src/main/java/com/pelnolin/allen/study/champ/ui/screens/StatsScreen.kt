/*
 * Renders a statistics screen that, for a chosen window of days ending today, shows completion
 * counts per task type, a per-day task count chart and top-category pie charts for subjects and
 * institutions. StatsScreen keeps the selected range as an enum ordinal and derives the dates
 * oldest first. It asks the view model for each date's tasks and builds daily totals and subject
 * and institution counts from them, each category list capped at six. Completion counts come
 * separately from an asynchronous view-model load keyed on range, day and a stats version. A lazy
 * column then passes these values down to the selector, summary and chart composables.
 */
package com.pelnolin.allen.study.champ.ui.screens

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnolin.allen.study.champ.model.TaskType
import com.pelnolin.allen.study.champ.state.AppViewModel
import com.pelnolin.allen.study.champ.ui.theme.ScAmber
import com.pelnolin.allen.study.champ.ui.theme.ScGold
import com.pelnolin.allen.study.champ.ui.theme.ScInk
import com.pelnolin.allen.study.champ.ui.theme.ScInk2
import com.pelnolin.allen.study.champ.ui.theme.ScInk3
import com.pelnolin.allen.study.champ.ui.theme.ScJade
import com.pelnolin.allen.study.champ.ui.theme.ScPaper2
import com.pelnolin.allen.study.champ.ui.theme.ScPaperSoft
import com.pelnolin.allen.study.champ.ui.theme.ScRose
import com.pelnolin.allen.study.champ.ui.theme.ScSky
import com.pelnolin.allen.study.champ.ui.theme.ScViolet
import com.pelnolin.allen.study.champ.ui.theme.typeColor
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.max

@Composable
fun StatsScreen(viewModel: AppViewModel) {
    // Holds the ordinal rather than the enum; plain remember keeps it only while the screen stays
    // in composition, so leaving and returning starts again at WEEK.
    var selectedRangeIndex by remember { mutableIntStateOf(StatsRange.WEEK.ordinal) }
    val selectedRange = StatsRange.entries[selectedRangeIndex]
    // Read on every recomposition and used as a remember key below, so after midnight the window
    // shifts on the next recomposition.
    val today = LocalDate.now()
    // Copying into a List makes it usable as a key: list equality compares elements, so the
    // derived values below recompute when task contents change, not only when the reference does.
    val tasks = viewModel.tasks.toList()
    // Oldest first: with days = 7 the range is 6 downTo 0, giving today-6 through today, so the
    // last element is today.
    val dates = remember(tasks, selectedRange, today) {
        (selectedRange.days - 1 downTo 0).map { today.minusDays(it.toLong()) }
    }
    val dailyCounts = remember(tasks, selectedRange, today) {
        // Counts come from tasksForDate rather than from filtering tasks here, so the view model
        // decides which tasks belong to a day.
        dates.map { date -> DailyTaskCount(date, viewModel.tasksForDate(date).size) }
    }
    val rangeTasks = remember(tasks, selectedRange, today) {
        // A task returned for several dates in the window appears once per date here, and is
        // counted that many times in the category stats.
        dates.flatMap { date -> viewModel.tasksForDate(date) }
    }
    // Blank or whitespace-only subjects are pooled under the fallback label; a subject's color
    // comes from a match on label or key, then parseColor, else a hash-picked palette color.
    val subjectStats = remember(rangeTasks, viewModel.subjects.toList()) {
        buildCategoryStats(
            rangeTasks
                .groupingBy { task -> task.subject.trim().ifBlank { "未分类" } }
                .eachCount(),
        ) { label ->
            viewModel.subjects.firstOrNull { it.label == label || it.key == label }
                ?.colorHex
                ?.let { parseColor(it) }
                ?: colorCycle(label.hashCode())
        }
    }
    // Unlike subjects, tasks with a null or blank institution are dropped rather than pooled, and
    // colors match on label only.
    val institutionStats = remember(rangeTasks, viewModel.institutions.toList()) {
        buildCategoryStats(
            rangeTasks
                .mapNotNull { task -> task.institution?.trim()?.takeIf { it.isNotBlank() } }
                .groupingBy { it }
                .eachCount(),
        ) { label ->
            viewModel.institutions.firstOrNull { it.label == label }
                ?.colorHex
                ?.let { parseColor(it) }
                ?: colorCycle(label.hashCode())
        }
    }
    // Runs the load in a coroutine that restarts whenever range, day or statsVersion changes;
    // before the first result the map is empty so every card shows 0, and after a key change the
    // previous counts stay until the new load assigns value.
    val taskTypeCompletionCounts by produceState(
        initialValue = emptyMap<TaskType, Int>(),
        key1 = selectedRange,
        key2 = today,
        key3 = viewModel.statsVersion,
    ) {
        // Same first day as dates above: for days = 7 and today D this is D-6, so the load spans
        // the same inclusive window as the charts.
        val start = today.minusDays((selectedRange.days - 1).toLong())
        value = viewModel.loadTaskTypeCompletionCounts(start, today)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ScreenTitle("统计") }
        item {
            // Writing the new ordinal recomposes the screen with the new range, which invalidates
            // every range-keyed value above.
            rangeSelector(
                selectedRange = selectedRange,
                onRangeSelected = { selectedRangeIndex = it.ordinal },
            )
        }
        item { completionSummary(taskTypeCompletionCounts) }
        item { dailyChartsSection(selectedRange, dailyCounts) }
        item { CategoryChartsRow(selectedRange, subjectStats, institutionStats) }
    }
}

@Composable
internal fun RangeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The whole surface is the click target; selection inverts the colors to a dark fill with
    // white text.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) ScInk else Color.White,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            color = if (selected) Color.White else ScInk2,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun SummaryCard(
    modifier: Modifier = Modifier,
    title: String,
    value: String,
    accent: Color,
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(Modifier.size(8.dp).background(accent, CircleShape))
                Text(
                    text = title,
                    color = accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                text = value,
                color = ScInk,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
internal fun ChartCard(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    // fillMaxWidth is appended to the caller's modifier rather than replacing it.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = title,
                    color = ScInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = subtitle,
                    color = ScInk3,
                    fontSize = 12.sp,
                )
            }
            content()
        }
    }
}

@Composable
internal fun DailyTaskBarChart(list: List<DailyTaskCount>) {
    // The floor of 1 keeps the divisor nonzero when the list is empty or every day is 0; otherwise
    // the busiest day fills chartHeight.
    val maxValue = max(1, list.maxOfOrNull { it.total } ?: 0)
    val dateLabelFormatter = DateTimeFormatter.ofPattern("M/d")
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(ScPaperSoft, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 14.dp),
        ) {
            // The bottom 30dp of the canvas lies below the baseline; every bar's bottom edge sits
            // at chartHeight.
            val chartHeight = size.height - 30.dp.toPx()
            val gap = 8.dp.toPx()
            // Splits the width among n bars and n-1 gaps: 300px with 7 bars and 8px gaps gives
            // (300-48)/7 = 36px each, with a 6dp floor.
            val barWidth = ((size.width - gap * (list.size - 1)) / list.size).coerceAtLeast(6.dp.toPx())
            list.forEachIndexed { index, item ->
                val barHeight = (item.total.toFloat() / maxValue) * chartHeight
                val left = index * (barWidth + gap)
                val top = chartHeight - barHeight
                drawRoundRect(
                    color = if (item.total > 0) ScSky else ScPaper2,
                    topLeft = Offset(left, top),
                    size = Size(barWidth, barHeight.coerceAtLeast(4.dp.toPx())),
                    cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            list.forEachIndexed { index, item ->
                val showLabel = list.size <= 7 || index % 3 == 0 || index == list.lastIndex
                Text(
                    text = if (showLabel) item.date.format(dateLabelFormatter) else "",
                    modifier = Modifier.weight(1f),
                    color = ScInk3,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
internal fun DailyTaskLineChart(list: List<DailyTaskCount>) {
    // Same floor of 1 as the bar chart, so the busiest day touches the top padding line.
    val maxValue = max(1, list.maxOfOrNull { it.total } ?: 0)
    val dateLabelFormatter = DateTimeFormatter.ofPattern("M/d")
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(176.dp)
                .background(ScPaperSoft, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 12.dp),
        ) {
            val horizontalPadding = 8.dp.toPx()
            val topPadding = 10.dp.toPx()
            val bottomPadding = 16.dp.toPx()
            val plotWidth = size.width - horizontalPadding * 2
            val plotHeight = size.height - topPadding - bottomPadding
            // With a single point step is 0 and it sits at the left edge; zipWithNext then yields
            // no segments, so only its dot is drawn.
            val step = if (list.size <= 1) 0f else plotWidth / (list.size - 1)
            // Four grid lines at 0, 1/3, 2/3 and all of plotHeight, the last lying on the zero
            // baseline.
            repeat(4) { row ->
                val y = topPadding + plotHeight * (row / 3f)
                drawLine(
                    color = ScPaper2,
                    start = Offset(horizontalPadding, y),
                    end = Offset(size.width - horizontalPadding, y),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            val points = list.mapIndexed { index, item ->
                val x = horizontalPadding + index * step
                // Inverted because canvas y grows downward: total = maxValue lands on topPadding
                // and 0 lands on topPadding + plotHeight.
                val y = topPadding + plotHeight - ((item.total.toFloat() / maxValue) * plotHeight)
                Offset(x, y)
            }
            points.zipWithNext().forEach { (start, end) ->
                drawLine(
                    color = ScSky,
                    start = start,
                    end = end,
                    strokeWidth = 2.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
            // Drawn after the segments, the larger white circle under each dot cuts a ring through
            // the line around every point.
            points.forEachIndexed { index, point ->
                drawCircle(
                    color = Color.White,
                    radius = 4.5.dp.toPx(),
                    center = point,
                )
                drawCircle(
                    color = if (list[index].total > 0) ScSky else ScPaper2,
                    radius = 2.5.dp.toPx(),
                    center = point,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            list.forEachIndexed { index, item ->
                val showLabel = index % 7 == 0
                Text(
                    text = if (showLabel) item.date.format(dateLabelFormatter) else "",
                    modifier = Modifier.weight(1f),
                    color = ScInk3,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CategoryPieChart(
    stats: List<CategoryCount>,
    emptyText: String,
) {
    // An empty list shows only the placeholder and returns before the sweep math runs.
    if (stats.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(ScPaperSoft, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = emptyText,
                color = ScInk3,
                fontSize = 13.sp,
            )
        }
        return
    }
    // The center number sums only the categories passed in, at most six from buildCategoryStats;
    // the floor of 1 guards the sweep division.
    val total = stats.sumOf { it.count }.coerceAtLeast(1)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(
                modifier = Modifier.fillMaxSize().padding(20.dp),
            ) {
                // In drawArc -90 degrees is twelve o'clock and sweeps run clockwise; counts 3 and
                // 1 give arcs of 270 and 90 degrees, the first ending at nine o'clock.
                var startAngle = -90f
                stats.forEach { item ->
                    val sweep = (item.count.toFloat() / total) * 360f
                    drawArc(
                        color = item.color,
                        startAngle = startAngle,
                        sweepAngle = sweep,
                        useCenter = false,
                        style = Stroke(width = 28.dp.toPx(), cap = StrokeCap.Butt),
                    )
                    startAngle += sweep
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = total.toString(),
                    color = ScInk,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "任务",
                    color = ScInk3,
                    fontSize = 12.sp,
                )
            }
        }
        // Legend entries follow stats order, largest count first, matching the order of the arcs.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            stats.forEach { item ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(9.dp).background(item.color, CircleShape))
                    Text(
                        text = item.label,
                        color = ScInk2,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * sortedByDescending is stable, so tied counts keep the incoming map's order before the cut to
 * six; colorForLabel runs once per kept label.
 */
private fun buildCategoryStats(
    counts: Map<String, Int>,
    colorForLabel: (String) -> Color,
): List<CategoryCount> =
    counts.entries
        .sortedByDescending { it.value }
        .take(6)
        .map { (label, count) -> CategoryCount(label, count, colorForLabel(label)) }

/**
 * AndroidColor.parseColor throws IllegalArgumentException on input it cannot parse; runCatching
 * turns that into the violet fallback.
 */
private fun parseColor(colorHex: String): Color =
    runCatching { Color(AndroidColor.parseColor(colorHex)) }.getOrDefault(ScViolet)

// Picks a palette color from the seed with its sign bit cleared.
private fun colorCycle(seed: Int): Color {
    // Example: seed -5 becomes 2147483643 after the mask, which is 3 mod 6, picking ScRose;
    // String.hashCode does not vary between runs, so a label keeps its color.
    val palette = listOf(ScAmber, ScJade, ScSky, ScRose, ScViolet, ScGold)
    return palette[(seed and 0x7fffffff) % palette.size]
}

@Composable
private fun ScreenTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 16.dp),
        color = ScInk,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun rangeSelector(
    selectedRange: StatsRange,
    onRangeSelected: (StatsRange) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per StatsRange entry in declaration order; a chip is selected when its entry
        // equals the current range.
        StatsRange.entries.forEach { range ->
            RangeChip(label = range.label, selected = range == selectedRange, onClick = { onRangeSelected(range) })
        }
    }
}

// One card per task type; each card reads as one node, its label with its count.
@Composable
private fun completionSummary(counts: Map<TaskType, Int>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) splits the row evenly among the task types; a type missing from the map shows
        // 0.
        TaskType.entries.forEach { type ->
            SummaryCard(
                modifier = Modifier.weight(1f).semantics(mergeDescendants = true) {},
                title = "${type.label}完成",
                value = (counts[type] ?: 0).toString(),
                accent = typeColor(type),
            )
        }
    }
}

// The bar chart fits a week; thirty bars would not, so the month shows the line chart.
@Composable
private fun dailyChartsSection(range: StatsRange, dailyCounts: List<DailyTaskCount>) {
    ChartCard(title = "每日任务", subtitle = "${range.label}每日任务数") {
        if (range == StatsRange.WEEK) DailyTaskBarChart(dailyCounts) else DailyTaskLineChart(dailyCounts)
    }
}

/**
 * The two wrappers differ only in the placeholder text shown for an empty list.
 */
@Composable
internal fun SubjectChartContent(stats: List<CategoryCount>) = CategoryPieChart(stats, "暂无学科任务")

@Composable
internal fun InstitutionChartContent(stats: List<CategoryCount>) = CategoryPieChart(stats, "暂无机构任务")
