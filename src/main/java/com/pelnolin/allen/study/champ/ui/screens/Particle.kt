package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * All fields are read-only, so updating a particle means constructing a new instance.
 */
private class Particle(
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
