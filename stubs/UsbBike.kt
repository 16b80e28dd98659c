/*
 * Android's USB side of a FitPro bike under Robolectric, for a device that isn't here. attach
 * plugs the bike in as a UsbDevice (vendor 8508, product 2, one configuration, one HID interface
 * with a 64-byte interrupt endpoint each way) without permission; Permission takes the app's
 * request as Android's dialog does, and grant answers it as the rider allowing it. The connection
 * hands each packet written to the OUT endpoint to FitProBike.register and gives its reply to the
 * next read of the IN endpoint; unplug detaches the device, and its transfers fail from then on.
 * Tests and the start opt in with @Config(shadows = [UsbBike::class, UsbBike.Permission::class]).
 */
package stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbDeviceConnection::class)
class UsbBike : ShadowUsbDeviceConnection() {
    private var claimed = false
    private var reply: ByteArray? = null

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        claimed = bike != null
        return claimed
    }

    @Implementation
    override fun releaseInterface(intf: UsbInterface): Boolean {
        claimed = false
        return true
    }

    @Implementation
    protected fun close() {
        claimed = false
    }

    /** Moves one packet; a failed transfer answers -1, as Android's does. */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val device = bike.takeIf { claimed } ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            reply = try { device.register(buffer.copyOf(length)) } catch (_: IOException) { return -1 }
            return length
        }
        val answer = reply ?: return -1
        reply = null
        val size = minOf(length, answer.size)
        answer.copyInto(buffer, 0, 0, size)
        return size
    }

    /** Android's USB permission dialog: it holds the app's request until the rider answers. */
    @Implements(UsbManager::class)
    class Permission : ShadowUsbManager() {
        @Implementation
        protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
            asked[device.deviceName] = intent
        }
    }

    companion object {
        @Volatile private var bike: FitProBike? = null
        private val asked = java.util.concurrent.ConcurrentHashMap<String, PendingIntent>()
        private val manager get() = Host.app.getSystemService(UsbManager::class.java)!!
        private val usb get() = shadowOf(manager)

        fun attach(fitPro: FitProBike): UsbDevice {
            bike = fitPro
            asked.clear()
            val hid = UsbInterface(0, 0, "FitPro", UsbConstants.USB_CLASS_HID, 0, 0).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1), UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)))
            }
            val configuration = UsbConfiguration(1, "FitPro", 0x80, 50).apply { setInterfaces(arrayOf(hid)) }
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", 8508, 2, 0, 0, 0, "FitPro", "Bike", "1.0",
                arrayOf(configuration), "fitpro-1", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "fitpro-1" })
            usb.addOrUpdateUsbDevice(device, false)
            return device
        }

        /** The rider allows the app's request, once it has asked; Android then answers its intent. */
        fun grant(device: UsbDevice) {
            Host.runUntil { asked.containsKey(device.deviceName) }
            manager.grantPermission(device)
            asked.remove(device.deviceName)!!.send(Host.app, 0,
                Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }

        fun unplug(device: UsbDevice) {
            bike?.unplugged = true
            usb.removeUsbDevice(device)
        }
    }
}
