/*
 * Lowers loginCountdown by one each second until zero. A non-positive start returns immediately.
 */
package com.pelnolin.allen.study.champ.state

import kotlinx.coroutines.delay

internal suspend fun AppViewModel.startLoginCountdown() {
  while (loginCountdown > 0) {
    delay(1_000)
    loginCountdown -= 1
  }
}
