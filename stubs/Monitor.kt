/*
 * Stand-in for the Hyperborea monitor app, another program that can't be had here. Its service
 * binder answers the snapshot transaction with the monitor's state, and its loopback socket server
 * on port 36866 takes the Indoor Bike Data subscription and then, every 250 ms, sends one FTMS
 * message: a u16 length, the characteristic's 16-byte id, flags, speed, cadence and power. Host's
 * part: Monitor.install() installs the package at version 10601 with the console's certificate,
 * declares its exported service and serves this binder for the bind.
 */
package stubs

import android.content.ComponentName
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Parcel
import com.elteren.nordic.shell.BIKE
import java.io.Closeable
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

class Monitor(
    @Volatile var state: String = "monitoring|off|-|Running",
    @Volatile var speedCenti: Int = 2534,
    @Volatile var cadenceHalf: Int = 181,
    @Volatile var watts: Int = 150,
) : Closeable {
    val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != 1 || reply == null) return false
            data.enforceInterface("com.elteren.s22i.session.v1")
            reply.writeNoException()
            reply.writeString(state)
            return true
        }
    }
    private val server = ServerSocket(36866, 1, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true, name = "monitor-stand-in") {
            while (!server.isClosed) runCatching {
                val socket = server.accept()
                thread(isDaemon = true) { runCatching { socket.use(::serve) } }
            }
        }
    }

    private fun serve(socket: java.net.Socket) {
        val input = DataInputStream(socket.getInputStream())
        val length = input.readUnsignedByte() or (input.readUnsignedByte() shl 8)
        val subscription = ByteArray(length).also(input::readFully)
        check(subscription.contentEquals(BIKE)) { "Unknown subscription" }
        while (!server.isClosed) {
            Thread.sleep(250)
            // Flags 0x0044: speed (bit 0 clear), cadence (bit 2) and power (bit 6).
            val body = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .put(BIKE).putShort(0x0044).putShort(speedCenti.toShort()).putShort(cadenceHalf.toShort()).putShort(watts.toShort())
            socket.getOutputStream().write(byteArrayOf(24, 0) + body.array())
        }
    }

    fun install(): Monitor {
        val info = Host.install(PACKAGE, 10601)
        shadowOf(Host.app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = PACKAGE
            name = "$PACKAGE.HyperboreaService"
            exported = true
            enabled = true
            applicationInfo = info.applicationInfo
        })
        Host.serve(ComponentName(PACKAGE, "$PACKAGE.HyperboreaService"), binder)
        return this
    }

    override fun close() = server.close()

    companion object {
        const val PACKAGE = "com.nettarion.hyperborea"
    }
}
