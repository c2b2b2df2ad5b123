/*
 * Polls the camera's battery level every 5 seconds in a coroutine on the given scope and passes
 * the level to the callback only when it changes. Calling start() again cancels the running loop
 * first, so only one poller runs at a time. stop() cancels the loop until the next start().
 */
package com.renvofen.jlcam.camera

import com.renvofen.jlcam.MLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CameraBatteryStatus(private val scope: CoroutineScope, private val callback: (Int) -> Unit) {
  private var workJob: Job? = null
  /**
   * Starts at -1, so the first successful reading reaches the callback unless the camera reports
   * -1.
   */
  private var lastLevel: Int = -1

  /**
   * The loop ends only on cancellation, which delay picks up between polls.
   */
  suspend fun working() {
    while (true) {
      // A failed request (camera briefly unreachable) skips this reading; polling goes on.
      runCatching { WifiCamera.getBatteryStatus() }.getOrNull()?.let {
        MLog.d("CameraBatteryStatus:level:$it")
        if (lastLevel != it.level) callback(it.level)
        lastLevel = it.level
      }
      delay(5_000)
    }
  }

  fun start() {
    MLog.d("CameraBatteryStatus:running")
    workJob?.cancel()
    workJob = scope.launch {
      working()
    }
  }

  fun stop() {
    MLog.d("CameraBatteryStatus:stop")
    workJob?.cancel()
    workJob = null
  }
}
