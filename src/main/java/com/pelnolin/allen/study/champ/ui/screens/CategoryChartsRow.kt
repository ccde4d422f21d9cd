/*
 * Shows the subject and institution task counts as two chart cards side by side in a full-width
 * row, each passing its list to its own chart content and using the selected range's label in its
 * subtitle.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CategoryChartsRow(
    range: StatsRange,
    subjectStats: List<CategoryCount>,
    institutionStats: List<CategoryCount>,
) {
    // Top alignment keeps both card headers level even when the two charts differ in height.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both cards take weight 1f, so each gets half the width left after the 12 dp gap.
        ChartCard(
            modifier = Modifier.weight(1f),
            title = "按学科统计",
            subtitle = "${range.label}任务分布",
        ) {
            SubjectChartContent(
                stats = subjectStats
            )
        }
        ChartCard(
            modifier = Modifier.weight(1f),
            title = "按机构统计",
            subtitle = "${range.label}任务分布",
        ) {
            InstitutionChartContent(
                stats = institutionStats
            )
        }
    }
}
