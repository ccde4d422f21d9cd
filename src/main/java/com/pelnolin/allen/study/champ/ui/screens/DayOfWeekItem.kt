/*
 * Shows one filter chip per day of the week inside a labeled edit section, and writes each toggle
 * back to a caller-owned MutableState holding the selected days. Because invoke extends
 * LazyItemScope, it is called from within a lazy list item. Each click assigns a fresh set, so
 * Compose sees the change and recomposes.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek

class DayOfWeekItem(
    private val dowState: MutableState<Set<DayOfWeek>>,
) {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        EditSection(label = "上课时间 (周几)") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Enum order keeps the chips fixed from Monday to Sunday, whatever order the set
                // holds.
                DayOfWeek.entries.forEach { day ->
                    val isSelected = dowState.value.contains(day)
                    FilterChip(
                        selected = isSelected,
                        // Toggle the day in the selected set
                        onClick = {
                            val newDays = if (isSelected) {
                                // The minus and plus operators build a new set instead of mutating
                                // the old one, because MutableState only notices reassignment.
                                dowState.value - day
                            } else {
                                dowState.value + day
                            }
                            dowState.value = newDays
                        },
                        label = { DayOfWeekChipLabel(day) },
                        shape = RoundedCornerShape(10.dp)
                    )
                }
            }
        }
    }

}
