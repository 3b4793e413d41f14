/*
 * Collects resource metrics for the current process on a background thread and resolves a map of
 * CPU time, elapsed realtime, core count and resident memory. Each metric is read on its own, and
 * an unreadable or invalid value becomes null instead of failing the whole snapshot.
 */
package com.pritador

import android.os.Process
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.util.concurrent.Executors

class LabResourceUsageModule(
  context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {
  /**
   * One worker thread keeps snapshots in order and off the calling bridge thread.
   */
  private val snapshots = Executors.newSingleThreadExecutor()

  override fun getName(): String = "LabResourceUsage"

  @ReactMethod
  fun getSnapshot(promise: Promise) {
    try {
      snapshots.execute {
        val result = Arguments.createMap()
        putMetric(result, "cpuTimeMs") { Process.getElapsedCpuTime().toDouble() }
        putMetric(result, "elapsedTimeMs") { SystemClock.elapsedRealtime().toDouble() }
        putMetric(result, "cpuCoreCount") { Runtime.getRuntime().availableProcessors().toDouble() }
        // For a line "VmRSS:   12345 kB", the split yields "12345", so 12345 × 1024 = 12641280
        // bytes, and a missing line gives null.
        putMetric(result, "memoryUsedBytes") {
          // VmRSS is reported in kB
          File("/proc/self/status").useLines { lines ->
            lines.firstOrNull { it.startsWith("VmRSS:") }
              ?.substringAfter(':')
              ?.trim()
              ?.substringBefore(' ')
              ?.toDoubleOrNull()
              ?.times(1024)
          }
        }
        promise.resolve(result)
      }
    } catch (error: RuntimeException) {
      promise.reject("lab_resourceUsageUnavailable", "Resource usage is unavailable", error)
    }
  }

  private fun putMetric(result: WritableMap, name: String, read: () -> Double?) {
    val value = runCatching(read).getOrNull()
    // NaN, infinite or negative values are reported as null.
    if (value == null || !value.isFinite() || value < 0) {
      result.putNull(name)
    } else {
      result.putDouble(name, value)
    }
  }

  override fun invalidate() {
    // Queued snapshots still run, but new requests are refused.
    snapshots.shutdown()
    super.invalidate()
  }
}
