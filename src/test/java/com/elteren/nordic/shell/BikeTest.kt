package com.elteren.nordic.shell

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.util.Collections
import kotlin.concurrent.thread
import nordic.core.Frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import stubs.FitProBike
import stubs.Host
import stubs.Monitor

/** Bike input in real mode: the monitor app, a FitPro bike and USB permission. */
class BikeTest : ConsoleTest() {
    @Test fun monitorReadingsReachTheConsole() {
        riders("Ann")
        Monitor().install().use {
            start()
            waitFor("Bike connected")
            Host.runUntil { texts().containsAll(listOf("150", "25.3")) }
            // Real readings reach the recorder: a ride gains active time and work.
            tap("Start ride, Free Ride")
            Host.runUntil(40) { query("SELECT active_ms, work_millijoules FROM workout").any { it.long("active_ms") > 0 && it["work_millijoules"] != null } }
        }
    }

    @Test fun monitorSourceReportsIdleWaitingAndConnected() {
        Host.installConsole()
        Monitor(state = "idle|off|-|Stopped").install().use { monitor ->
            val statuses = Collections.synchronizedList(mutableListOf<String>())
            val frames = Collections.synchronizedList(mutableListOf<Frame>())
            // Like BikeSource, a reader tries again after a source ends.
            var open = true
            val reader = thread { while (open) runCatching { HyperboreaSource(Host.app).observe(statuses::add, frames::add) } }
            Host.runUntil { "Start monitor in Lab" in statuses }
            monitor.state = "monitoring|off|-|Running"
            Host.runUntil { frames.size >= 2 }
            assertEquals(listOf("Waiting for bike data", "Bike connected"), statuses.filter { it != "Start monitor in Lab" }.distinct())
            val frame = frames.first()
            assertEquals(listOf(181, 150, 2534), listOf(frame.cadenceHalf, frame.watts, frame.speedCenti))
            assertEquals(7, frame.valid)
            open = false
            monitor.close()
            reader.join(5_000)
        }
    }

    @Test fun fitProSessionTurnsRepliesIntoFramesOfItsSession() {
        val bike = FitProBike()
        val session = FitProSession(bike::register) { 1_000L }
        val frames = Collections.synchronizedList(mutableListOf<Frame>())
        val waits = Collections.synchronizedList(mutableListOf<Unit>())
        val reader = thread { runCatching { session.observe({ waits += Unit }, { frames += it }) } }
        while (frames.size < 3) Thread.sleep(10)
        bike.pedalling = false
        while (waits.isEmpty()) Thread.sleep(10)
        assertEquals(listOf(1L, 2L, 3L), frames.take(3).map { it.sequence })
        assertEquals(listOf(160, 120, 2400, 6), frames.first().let { listOf(it.cadenceHalf, it.watts, it.speedCenti, it.resistance) })
        assertTrue(session.current(frames.first()))
        bike.unplugged = true
        reader.join(5_000)
        assertFalse(session.current(frames.first()))
        val other = FitProSession(FitProBike(protocol = false)::register) { 0L }
        assertThrows(IllegalStateException::class.java) { other.observe({}, {}) }
    }

    @Test fun homeAsksForUsbPermissionForAnAttachedBike() {
        riders("Ann")
        start()
        tap("Start ride, Free Ride")
        waitFor("●  RECORDING")
        val device = Shadow.newInstanceOf(UsbDevice::class.java).apply {
            ReflectionHelpers.setField(this, "mName", "/dev/bus/usb/001/002")
            ReflectionHelpers.setField(this, "mVendorId", 8508)
            ReflectionHelpers.setField(this, "mProductId", 2)
        }
        val usb = Host.app.getSystemService(UsbManager::class.java)
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        tap("Connect bike")
        // The request leaves its permission callback with Android.
        assertTrue(android.app.PendingIntent.getBroadcast(Host.app, 0,
            android.content.Intent("${Host.SHELL}.USB_PERMISSION").setPackage(Host.SHELL),
            android.app.PendingIntent.FLAG_NO_CREATE or android.app.PendingIntent.FLAG_MUTABLE) != null)
    }
}
