/*
 * Tests bike input in real mode: readings from the monitor app and from a FitPro bike over USB
 * must reach the console's screen and the workout recorder, and a FitPro bike connects only after
 * USB permission is granted. The class shadows UsbBike and its Permission, so attaching, granting
 * and unplugging a device happen when a test calls them. Most tests store a rider with riders,
 * call start, then poll the screen with waitFor or Host.runUntil, since readings arrive from
 * background work. Two tests drive HyperboreaSource and FitProSession directly on their own thread
 * and stop that thread before they end.
 */
package com.elteren.nordic.shell

import java.util.Collections
import kotlin.concurrent.thread
import nordic.core.Frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.FitProBike
import stubs.Host
import stubs.Monitor
import stubs.UsbBike

/** Bike input in real mode: the monitor app, a FitPro bike and USB permission. */
@Config(shadows = [UsbBike::class, UsbBike.Permission::class])
class BikeTest : ConsoleTest() {
    @Test fun monitorReadingsReachTheConsole() {
        riders("Ann")
        // The monitor is installed before start, and use closes it when the block ends, even if a
        // wait throws.
        Monitor().install().use {
            start()
            waitFor("Bike connected")
            // Readings are polled, not read once, because they reach the screen some time after
            // the connected status does; both values must show together.
            Host.runUntil { texts().containsAll(listOf("150", "25.3")) }
            // Real readings reach the recorder: a ride gains active time and work.
            tap("Start ride, Free Ride")
            // runUntil gets 40 here instead of its default, giving the recorder time to store a
            // ride; the row must have positive active time and a non-null work value, not just
            // exist.
            Host.runUntil(40) { query("SELECT active_ms, work_millijoules FROM workout").any { it.long("active_ms") > 0 && it["work_millijoules"] != null } }
        }
    }

    @Test fun monitorSourceReportsIdleWaitingAndConnected() {
        Host.installConsole()
        // The monitor starts idle, so the source's first status is the prompt to start it.
        Monitor(state = "idle|off|-|Stopped").install().use { monitor ->
            val statuses = Collections.synchronizedList(mutableListOf<String>())
            val frames = Collections.synchronizedList(mutableListOf<Frame>())
            // Like BikeSource, a reader tries again after a source ends.
            var open = true
            // runCatching swallows each end or failure of observe, so the loop simply opens a new
            // source until open is cleared.
            val reader = thread { while (open) runCatching { HyperboreaSource(Host.app).observe(statuses::add, frames::add) } }
            // The idle prompt is awaited before the state changes, so the test knows the idle
            // state was reported first.
            Host.runUntil { "Start monitor in Lab" in statuses }
            monitor.state = "monitoring|off|-|Running"
            // Two frames show that the source went on reading after its first frame.
            Host.runUntil { frames.size >= 2 }
            // The prompt is filtered out because it may repeat; distinct then keeps each status at
            // its first appearance, so the list checks order as well as content.
            assertEquals(listOf("Waiting for bike data", "Bike connected"), statuses.filter { it != "Start monitor in Lab" }.distinct())
            val frame = frames.first()
            // The three fields are compared as one list, so a failure shows all of them at once.
            assertEquals(listOf(181, 150, 2534), listOf(frame.cadenceHalf, frame.watts, frame.speedCenti))
            assertEquals(7, frame.valid)
            // open is cleared before close, so the loop cannot start another observe once close
            // ends the current one; join waits at most 5 seconds so a stuck reader cannot hang the
            // suite.
            open = false
            monitor.close()
            reader.join(5_000)
        }
    }

    @Test fun fitProBikeOverUsbFromHome() {
        riders("Ann")
        val bike = FitProBike()
        // The device is attached before start, so the console sees it without permission and shows
        // the permission notice.
        val device = UsbBike.attach(bike)
        start()
        waitFor(BikeUnavailable.PERMISSION.message)
        // Start ride asks Android for USB permission first; the rider allows it.
        tap("Start ride, Free Ride")
        UsbBike.grant(device)
        waitFor("Bike connected")
        Host.runUntil { texts().containsAll(listOf("80", "120", "24.0")) }
        // The first tap led to the permission request, so the ride is started by a second tap once
        // the bike is connected.
        tap("Start ride, Free Ride")
        Host.runUntil(40) { query("SELECT active_ms, work_millijoules FROM workout").any { it.long("active_ms") > 0 && it["work_millijoules"] != null } }
        // Unplugged, the bike's readings stop and the console stops showing them.
        UsbBike.unplug(device)
        // "—" is what the console shows where a reading is missing.
        Host.runUntil { !shows("Bike connected") && "—" in texts() }
    }

    @Test fun fitProSessionWaitsWhileIdleAndRejectsAnotherProtocol() {
        // With pedalling off, the bike sends nothing that could become a frame.
        val bike = FitProBike().apply { pedalling = false }
        val session = FitProSession(bike::register) { 1_000L }
        val waits = Collections.synchronizedList(mutableListOf<Unit>())
        val reader = thread { runCatching { session.observe({ waits += Unit }, { throw AssertionError("Frame while idle") }) } }
        // Two waits show the session keeps waiting instead of returning after the first.
        Host.runUntil(5) { waits.size >= 2 }
        // Marking the bike unplugged lets the reader's observe return before the capped join.
        bike.unplugged = true
        reader.join(5_000)
        // A bike built with protocol = false must make observe throw IllegalStateException on the
        // test thread.
        val other = FitProSession(FitProBike(protocol = false)::register) { 0L }
        assertThrows(IllegalStateException::class.java) { other.observe({}, {}) }
    }

    @Test fun homeAsksForUsbPermissionForAnAttachedBike() {
        riders("Ann")
        start()
        // The ride is already recording when the bike appears, so the connection is asked for from
        // the ride screen through Connect bike.
        tap("Start ride, Free Ride")
        waitFor("●  RECORDING")
        val device = UsbBike.attach(FitProBike())
        tap("Connect bike")
        // The request reaches Android, which hands the permission to BikeSource's next try.
        UsbBike.grant(device)
        waitFor("Bike connected")
    }
}
