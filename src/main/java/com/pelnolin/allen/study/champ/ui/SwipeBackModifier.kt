/*
 * Adds an edge-swipe back gesture to any modifier. Sizes in dp become pixels once per density. A
 * pointer handler then tracks each horizontal drag: it arms only if the drag starts inside the
 * edge strip, sums the signed movement, and calls onBack at drag end if that sum reaches the
 * trigger distance.
 */
package com.pelnolin.allen.study.champ.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Calls [onBack] when a horizontal drag that starts within the left edge area
 * moves far enough to the right.
 */
@Composable
fun Modifier.swipeBack(onBack: () -> Unit): Modifier = composed {
    val density = LocalDensity.current
    // At density 2.0 this gives a 72 px edge strip and a 192 px trigger distance.
    val edgeWidth = remember(density) { with(density) { 36.dp.toPx() } }
    val triggerDistance = remember(density) { with(density) { 96.dp.toPx() } }

    // These keys restart the detector when onBack or either pixel size changes, so an old callback
    // or old size is not kept.
    pointerInput(onBack, edgeWidth, triggerDistance) {
        var start = false
        var totalDrag = 0f
        detectHorizontalDragGestures(
            onDragStart = { offset ->
                start = offset.x <= edgeWidth
                totalDrag = 0f
            },
            onHorizontalDrag = { _, dragAmount ->
                if (start) totalDrag += dragAmount
            },
            onDragEnd = {
                if (start && totalDrag >= triggerDistance) onBack()
                start = false
                totalDrag = 0f
            },
            onDragCancel = {
                start = false
                totalDrag = 0f
            },
        )
    }
}
