/*
 * Runs at most one background Reader, published through the volatile reader field. close clears
 * that field and interrupts the thread, and every loop and posted callback checks that reader is
 * still itself, so a replaced reader stops and its queued work is dropped. Real mode tries the
 * direct bike, falls back to the legacy source with the returned reason, and retries after 1.5
 * seconds. Demo mode generates frames instead.
 */
package com.elteren.nordic.shell

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import nordic.core.Frame
import java.io.Closeable
import java.util.UUID
import kotlin.math.min

/**
 * Direct bike reader, with a simulator for demo mode. Frames are delivered on the main thread
 * only while they are fresh and, where a session check is given, while that session is still
 * current, so callbacks queued after cancellation cannot leak into the next capture.
 */
class BikeSource(context: Context, private val onFrame: (Frame) -> Unit, private val onStatus: (String) -> Unit) : Closeable {
  private val app = context.applicationContext
  private val main = Handler(Looper.getMainLooper())
  @Volatile private var reader: Reader? = null
  /**
   * A reader is replaced only when the mode changes, and the first call always starts one because
   * reader?.demo is null.
   */
  fun start(demo: Boolean) { if (reader?.demo != demo) { close(); Reader(demo).also { reader = it }.start() } }
  override fun close() { reader?.also { reader = null }?.interrupt() }
  private inner class Reader(val demo: Boolean) : Thread("Nordic-bike") {
    private var lastStatus: String? = null
    private fun status(message: String) { if (message != lastStatus) { lastStatus = message; main.post { if (reader === this) onStatus(message) } } }

    private fun deliver(frame: Frame, current: () -> Boolean = { true }) = main.post {
      if (reader === this && current()) {
        // Frames older than 500 ms in demo mode or 100 ms otherwise, or stamped in the future, are
        // dropped, so a frame that is 120 ms old passes only in demo mode.
        val maximum = if (demo) 500L else LIVE_DEADLINE_MS
        val age = SystemClock.elapsedRealtime() - frame.timeMs
        if (age in 0..maximum) onFrame(frame)
      }
    }

    override fun run() = try {
      if (demo) simulate() else {
        status("Connecting to bike sensors")
        val bike = DirectBike(app)
        while (reader === this) {
          try {
            val result = bike.observe({ status("Waiting for the bike to resume") }) { frame, session ->
              status("Bike connected"); deliver(frame) { session.current(frame) }
            }
            if (reader === this) connectLegacy(result)
          } catch (error: InterruptedException) { throw error } catch (_: SecurityException) {
            status(BikeUnavailable.PERMISSION.message)
          } catch (_: Exception) {
            status("Bike disconnected · reconnecting")
          }
          if (reader === this) Thread.sleep(1_500)
        }
      }
    } catch (_: InterruptedException) { }

    private fun connectLegacy(unavailable: BikeUnavailable) {
      val source = HyperboreaSource(app)
      try {
        source.observe({ message ->
          if (message == "Waiting for bike data" || message == "Bike connected") status(message)
          else throw MonitorIdle()
        }) { frame -> deliver(frame) { source.connected } }
      } catch (error: InterruptedException) {
        throw error
      } catch (_: Exception) {
        status(unavailable.message)
      }
    }

    private fun simulate() {
      status("Demo · no fitness credit")
      var i = 0L; var total = 0L; val session = UUID.randomUUID().toString()
      while (reader === this) {
        // The wave rises and falls between 55 and 95 over 80 ticks; at i = 20 it is 75, giving
        // frame values 150, 115 and 2400.
        val wave = min((i % 80).toInt(), 80 - (i % 80).toInt()) + 55
        val reading = Frame("demo", session, ++i, SystemClock.elapsedRealtime(), wave * 2, wave * 2 - 35, wave * 32, 6, total / 1_440, simulated = true)
        total += wave * 32; deliver(reading); Thread.sleep(250)
      }
    }
  }
}
