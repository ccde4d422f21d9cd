/*
 * Runs a three-step bounce on the shared card scale: it jumps to 0.97, eases up to 1.02 over 110
 * ms, then springs back to rest at 1.
 */
package com.pelnolin.allen.study.champ.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Bounces the card scale once the confetti has finished. */
internal suspend fun confettiDoneAnimation(cardScale: Animatable<Float, AnimationVector1D>) {
  // snapTo sets the value at once, so every bounce starts from the same dip wherever an earlier
  // animation left the scale.
  cardScale.snapTo(targetValue = 0.97f)
  cardScale.animateTo(targetValue = 1.02f, animationSpec = tween(durationMillis = 110))
  // A damping ratio below 1 lets the spring overshoot 1 slightly before it settles.
  cardScale.animateTo(targetValue = 1f, animationSpec = spring(dampingRatio =
      0.62f, stiffness = 520f))
}
