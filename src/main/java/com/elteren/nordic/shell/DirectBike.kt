/*
 * Finds the one attached FitPro device and checks that it has exactly one HID interface with one
 * 64-byte interrupt endpoint in each direction. It then opens and claims that interface and runs a
 * FitProSession over it until the session throws. The session reaches the device only through the
 * register function, and each call writes one packet and reads one 64-byte reply. Problems found
 * before or during startup come back as a BikeUnavailable reason.
 */
package com.elteren.nordic.shell

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.SystemClock
import java.io.IOException
import nordic.core.Frame

// Talks to an attached FitPro bike directly over USB.
class DirectBike(private val context: Context) {
    // Name of the attached device whose session could not be started; it is
    // forgotten once no candidate device is attached.
    private var rejected: String? = null

    /**
     * Returns a BikeUnavailable value for every failure it recognises; any exception other than
     * IllegalStateException leaves this method once the interface is released and the connection
     * closed.
     */
    fun observe(
        waiting: () -> Unit,
        emit: (Frame, FitProSession) -> Unit,
    ): BikeUnavailable {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return BikeUnavailable.ABSENT
        val device = manager.candidate() ?: run {
            rejected = null
            return BikeUnavailable.ABSENT
        }
        // Permission is checked before the rejected name, so a rejected device that has lost
        // permission reports PERMISSION.
        if (!manager.hasPermission(device)) return BikeUnavailable.PERMISSION
        if (device.deviceName == rejected) return BikeUnavailable.UNSUPPORTED
        if (device.configurationCount != 1) return BikeUnavailable.UNSUPPORTED
        val interfaces = (0 until device.interfaceCount).map(device::getInterface)
        // Zero matching interfaces and more than one both fail singleOrNull and count as
        // unsupported.
        val iface = interfaces.singleOrNull {
            it.interfaceClass == UsbConstants.USB_CLASS_HID && it.alternateSetting == 0 &&
                it.interfaceSubclass == 0 && it.interfaceProtocol == 0 &&
                it.endpointCount == 2
        } ?: return BikeUnavailable.UNSUPPORTED
        // The filter above guarantees exactly two endpoints, so indices 0 and 1 cover them all.
        val endpoints = (0..1).map(iface::getEndpoint)
        if (endpoints.any {
                it.type != UsbConstants.USB_ENDPOINT_XFER_INT ||
                    it.maxPacketSize != 64
            }
        ) {
            return BikeUnavailable.UNSUPPORTED
        }
        // If both endpoints point the same way, one of these lookups finds none and the device is
        // unsupported.
        val inbound = endpoints.singleOrNull {
            it.direction == UsbConstants.USB_DIR_IN
        } ?: return BikeUnavailable.UNSUPPORTED
        val outbound = endpoints.singleOrNull {
            it.direction == UsbConstants.USB_DIR_OUT
        } ?: return BikeUnavailable.UNSUPPORTED
        // A null connection is reported as BUSY, not UNSUPPORTED.
        val connection = manager.openDevice(device) ?: return BikeUnavailable.BUSY
        try {
            // With force set to false, the claim fails instead of disconnecting a kernel driver
            // from the interface.
            if (!connection.claimInterface(iface, false)) {
                return BikeUnavailable.BUSY
            }
            try {
                // The lambda closes over the connection and endpoints, so the session only ever
                // passes and receives byte arrays.
                val register = { bytes: ByteArray ->
                    exchange(manager, device, connection, inbound, outbound, bytes)
                }
                val session = FitProSession(register, SystemClock::elapsedRealtime)
                // Runs until the session ends by throwing.
                session.observe(waiting) { frame -> emit(frame, session) }
            } catch (e: IllegalStateException) {
                // Remembering the name makes later calls stop at the rejected check without
                // reopening the device.
                rejected = device.deviceName
                return BikeUnavailable.UNSUPPORTED
            } finally {
                // Runs before the outer close however the session ends.
                connection.releaseInterface(iface)
            }
        } finally {
            connection.close()
        }
    }

    // Sends one packet and reads one 64-byte reply, blocking the calling thread.
    private fun exchange(
        manager: UsbManager,
        device: UsbDevice,
        connection: UsbDeviceConnection,
        inbound: UsbEndpoint,
        outbound: UsbEndpoint,
        data: ByteArray,
    ): ByteArray {
        // Checked before writing, so an interrupted thread sends nothing.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        // Rechecked on every packet, so revoking permission mid-session ends it with
        // SecurityException.
        if (!manager.hasPermission(device)) throw SecurityException()
        // A 50 ms write that fails or sends fewer bytes than given throws.
        if (connection.bulkTransfer(outbound, data, data.size, 50) != data.size) {
            throw IOException()
        }
        // A handshake (first byte 0xFF) waits briefly before its reply is read,
        // and gets a shorter read timeout.
        if (data[0] == FitProSession.HANDSHAKE) Thread.sleep(50L)
        val buffer = ByteArray(64)
        val read = connection.bulkTransfer(
            inbound,
            buffer,
            buffer.size,
            if (data[0] == FitProSession.HANDSHAKE) 500 else 1000,
        )
        // Only a full 64-byte reply passes; a timeout or short read throws.
        if (read != buffer.size) throw IOException()
        // Checked again after the blocking read, so an interrupt that arrived during it is raised
        // instead of returning the reply.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        return buffer
    }
}

/*
 * Picks out the FitPro device among attached USB devices by vendor and product id; DirectBike uses
 * candidate, and fitProDevice wraps it for callers that only ask whether one is present.
 */
// The attached FitPro device, or null when there is none or USB can't be queried.
fun fitProDevice(context: Context): UsbDevice? =
    try {
        (context.getSystemService(Context.USB_SERVICE) as? UsbManager)?.candidate()
    } catch (e: RuntimeException) {
        null
    }

/**
 * Two matching devices yield null, just like none.
 */
internal fun UsbManager.candidate(): UsbDevice? =
    deviceList.values.singleOrNull { isFitProDevice(it.vendorId, it.productId) }

fun isFitProDevice(vendor: Int, product: Int): Boolean =
    vendor == 8508 && product == 2
