/*
 * Draws a one-shot confetti burst across its full bounds while visible is true. The first effect
 * fills a list with 36 randomized rectangles, then animates a progress value from 0 to 1 over 500
 * ms and calls onComplete. A second effect holds alpha at 1 for 330 ms, then fades it to 0 over
 * 170 ms. Each frame, the Canvas reads both values to place, spin and fade every particle around
 * the origin.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import com.pelnolin.allen.study.champ.ui.theme.ScGold
import com.pelnolin.allen.study.champ.ui.theme.ScRose
import com.pelnolin.allen.study.champ.ui.theme.scAmber
import com.pelnolin.allen.study.champ.ui.theme.scJade
import com.pelnolin.allen.study.champ.ui.theme.scSky
import com.pelnolin.allen.study.champ.ui.theme.scViolet
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun ConfettiOverlay(
    visible: Boolean,
    center: Offset? = null,
    onComplete: () -> Unit = {}
) {
    // Returning early drops the remembered state, so showing the overlay again restarts the burst.
    if (!visible) return

    val effectProgress = remember { Animatable(0f) }
    val effectAlpha = remember { Animatable(1f) }
    // This is a plain list, not snapshot state: redraws come from reading the Animatable values.
    val particles = remember { mutableListOf<Particle>() }

    LaunchedEffect(Unit) {
        particles.clear()
        val random = Random(System.nanoTime())
        repeat(36) {
            particles.add(
                Particle(
                    x = random.nextFloat() * 80f - 40f,
                    y = 0f,
                    angle = -PI + random.nextDouble() * PI,
                    speed = 107f + random.nextFloat() * 160f,
                    width = 4f + random.nextFloat() * 4f,
                    height = 8f + random.nextFloat() * 8f,
                    color = confettiColors[random.nextInt(confettiColors.size)],
                    rotation = random.nextFloat() * 360f,
                    rotationSpeed = (60f + random.nextFloat() * 180f) * if (random.nextBoolean()) 1f else -1f
                )
            )
        }
        // Progress reaches 1 at 500 ms, the same moment the fade in the other effect ends.
        effectProgress.animateTo(1f, animationSpec = tween(500))
        onComplete()
    }

    // Hold full opacity for a while, then fade out.
    LaunchedEffect(Unit) {
        // Animating from 1 to 1 works as a 330 ms delay.
        effectAlpha.animateTo(1f, animationSpec = tween(330))
        effectAlpha.animateTo(0f, animationSpec = tween(170))
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        // A null center falls back to the canvas midpoint.
        val originX = center?.x ?: (size.width / 2f)
        val originY = center?.y ?: (size.height / 2f)
        val t = effectProgress.value
        val currentAlpha = effectAlpha.value

        particles.forEach { particle ->
            val dx = cos(particle.angle).toFloat() * particle.speed * t
            // Outward motion plus a downward gravity term.
            val dy = sin(particle.angle).toFloat() * particle.speed * t + 80f * t * t
            // For example, angle -PI/2, speed 200 and t 0.5 give dx 0 and dy -100 + 20 = -80.
            val cx = originX + particle.x + dx
            val cy = originY + particle.y + dy
            val current = particle.rotation + particle.rotationSpeed * t
            withTransform({
                // Pivoting on the particle's own center spins it in place.
                rotate(degrees = current, pivot = Offset(cx, cy))
            }) {
                // Alpha is the held or fading value times 1 - t, so at t 0.5 during the hold it is
                // 0.5.
                drawRect(
                    color = particle.color.copy(alpha = currentAlpha * (1f - t)),
                    topLeft = Offset(cx - particle.width / 2f, cy - particle.height / 2f),
                    size = Size(particle.width, particle.height)
                )
            }
        }
    }
}

/**
 * x and y are pixel offsets from the origin, angle is in radians, and rotation and rotationSpeed
 * are in degrees.
 */
private data class Particle(
    val x: Float,
    val y: Float,
    val angle: Double,
    val speed: Float,
    val width: Float,
    val height: Float,
    val color: Color,
    val rotation: Float,
    val rotationSpeed: Float
)

/**
 * Each particle picks one of these colors uniformly at random.
 */
private val confettiColors = listOf(scAmber, scJade, scViolet, scSky, ScRose, ScGold)
