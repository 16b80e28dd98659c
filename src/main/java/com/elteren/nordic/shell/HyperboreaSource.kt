/*
 * Connects to a monitor service in another package and turns messages from a loopback socket into
 * Frame objects. observe checks the package's exact version, signature and exported service, then
 * binds and waits for the binder. It polls the service's snapshot until it matches MONITOR and
 * then hands the socket to stream. stream accepts each message only while timing, buffering and
 * the snapshot stay unchanged, and observe releases any binding it made when it returns or throws.
 */
package com.elteren.nordic.shell

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import nordic.core.Frame

private const val REMOTE_PACKAGE = "com.nettarion.hyperborea"
private const val REMOTE_SERVICE = "$REMOTE_PACKAGE.HyperboreaService"
private const val REMOTE_PORT = 36866
private const val REQUIRED_VERSION = 10601L
private const val MAX_MESSAGE_MILLIS = 1500
private const val BINDER_READ_MILLIS = 100L

class HyperboreaSource(private val app: Context) : ServiceConnection {
    @Volatile
    private var binder: IBinder? = null
    private val ready = CountDownLatch(1)
    private val component = ComponentName(REMOTE_PACKAGE, REMOTE_SERVICE)

    val connected
        get() = binder?.isBinderAlive == true

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        // A binder is accepted only for the expected component and only while the latch is still
        // closed, so a connection that arrives after observe has returned is ignored.
        binder = if (name == component && ready.count != 0L) service else null
        ready.countDown()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        binder = null
        ready.countDown()
    }

    /**
     * A dead binding or a null binding is handled as a disconnect, which also releases a waiting
     * observe.
     */
    override fun onBindingDied(name: ComponentName) = onServiceDisconnected(name)
    override fun onNullBinding(name: ComponentName) = onServiceDisconnected(name)

    private fun verify() {
        val manager = app.packageManager
        val packageInfo = manager.getPackageInfo(REMOTE_PACKAGE, 0)
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        if (version != REQUIRED_VERSION) throw IncompatibleBuild()
        if (manager.checkSignatures(app.packageName, REMOTE_PACKAGE) != PackageManager.SIGNATURE_MATCH) {
            throw SecurityException()
        }
        val discovered = manager.getServiceInfo(component, 0)
        if (!(discovered.exported && discovered.enabled && discovered.applicationInfo.enabled)) {
            throw IncompatibleBuild()
        }
    }

    fun observe(status: (String) -> Unit, emit: (Frame) -> Unit) {
        var bound = false
        try {
            verify()
            // Set before bindService so the finally block unbinds even when the bind call returns
            // false. The IllegalArgumentException that unbindService may then throw is swallowed.
            bound = true
            if (!app.bindService(Intent().setComponent(component), this, 0) ||
                !ready.await(3, TimeUnit.SECONDS) ||
                !connected
            ) {
                status("Start monitor in Lab")
                return
            }
            verify()
            var monitor = snapshot()
            // Polls once a second. A snapshot starting with idle|off| asks the user to start the
            // monitor, and any other mismatch reports it as unavailable.
            while (!MONITOR.matches(monitor)) {
                status(if (monitor.startsWith("idle|off|")) "Start monitor in Lab" else "Monitor unavailable")
                Thread.sleep(1_000)
                monitor = snapshot()
            }
            status("Waiting for bike data")
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", REMOTE_PORT), MAX_MESSAGE_MILLIS)
                socket.soTimeout = MAX_MESSAGE_MILLIS
                stream(socket, monitor, status, emit)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            status("Hyperborea Monitor not installed")
        } catch (e: IncompatibleBuild) {
            status("Requires Hyperborea Monitor 10601")
        } finally {
            binder = null
            ready.countDown()
            if (bound) {
                try {
                    app.unbindService(this)
                } catch (e: IllegalArgumentException) {
                }
            }
        }
    }

    private fun stream(
        socket: Socket,
        monitor: String,
        status: (String) -> Unit,
        emit: (Frame) -> Unit,
    ) {
        val input = socket.getInputStream()
        val ftms = Ftms(input, socket.getOutputStream())
        var lastMessage = SystemClock.elapsedRealtime()
        ftms.subscribe()

        val nonce = UUID.randomUUID().toString()
        check(snapshot() == monitor)
        var sequence = 0L
        while (connected) {
            // No bytes may be waiting before a read or after the snapshot check. A backlog, or a
            // message that arrives during the check, fails with an IllegalStateException that
            // observe does not catch.
            check(input.available() == 0)
            val message = ftms.next()
            val received = SystemClock.elapsedRealtime()
            val interval = received - lastMessage
            // Each message must arrive within 1500 ms of the previous one, with the first counted
            // from just before subscribing. The socket timeout also ends any read that blocks that
            // long.
            check(interval in 0..MAX_MESSAGE_MILLIS)
            if (snapshot(received) != monitor) {
                status("Monitor unavailable")
                return
            }
            check(input.available() == 0)
            val frame = decode(message, nonce, ++sequence, received)
            if (sequence == 1L) status("Bike connected")
            emit(frame)
            lastMessage = received
        }
        status("Bike disconnected")
    }

    private fun snapshot(startedAt: Long = SystemClock.elapsedRealtime()): String {
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        val service = checkNotNull(binder)
        val request = snapshots.submit<String> { readSnapshot(service) }
        try {
            // The 100 ms budget includes time already spent since startedAt, which stream sets to
            // the message's receive time. If 30 ms have passed, the read may wait 70 ms, and a
            // budget that is already used up fails at once.
            val timeout = BINDER_READ_MILLIS - (SystemClock.elapsedRealtime() - startedAt)
            check(timeout > 0)
            val value = request.get(timeout, TimeUnit.MILLISECONDS)
            val completed = SystemClock.elapsedRealtime() - startedAt
            check(completed in 0..BINDER_READ_MILLIS)
            check(service === binder && connected)
            return value
        } catch (failure: ExecutionException) {
            // A SecurityException from the read is rethrown unwrapped. Any other failure keeps its
            // ExecutionException wrapper.
            throw failure.cause as? SecurityException ?: failure
        } finally {
            request.cancel(true)
        }
    }

    private class IncompatibleBuild : Exception()
}

/*
 * Turns packets that begin with a 16-byte id into Frame values, and fetches a JSON string over a
 * binder. matches compares an id at an offset, decode parses the little-endian fields after the
 * first 16 bytes and builds a presence mask, and snapshots is a one-thread pool for work such as
 * readSnapshot.
 */
// 16-bit Bluetooth id expanded onto the base UUID, laid out as it appears in a packet.
private fun uuid(id: Int) = byteArrayOf(
    0, 0, (id shr 8).toByte(), id.toByte(),
    0, 0, 0x10, 0, 0x80.toByte(), 0, 0, 0x80.toByte(), 0x5f, 0x9b.toByte(), 0x34, 0xfb.toByte(),
)
internal val FITNESS = uuid(0x1826)
internal val BIKE = uuid(0x2AD2)

/**
 * Returns false rather than reading past the end when the id would not fit after offset.
 */
internal fun ByteArray.matches(offset: Int, id: ByteArray): Boolean {
    if (offset + id.size > size) return false
    for (index in id.indices) {
        if (this[offset + index] != id[index]) return false
    }
    return true
}

internal fun decode(packet: ByteArray, epoch: String, sequence: Long, timeMs: Long): Frame {
    val data = ByteBuffer.wrap(packet, 16, packet.size - 16).order(ByteOrder.LITTLE_ENDIAN)
    fun u16(): Int = data.short.toInt() and 0xffff
    val flags = u16()
    check(flags and 0xe000 == 0)
    var speed: Int? = null; var rpm: Int? = null
    var power: Int? = null; var distance: Long? = null; var resistance: Int? = null
    // Speed is read when bit 0 is clear, while other fields are read when their bit is set; the
    // values behind bits 1 and 3 are read and dropped.
    if (flags and 0x0001 == 0) speed = u16()
    if (flags and 0x0002 != 0) u16()
    if (flags and 0x0004 != 0) rpm = u16()
    if (flags and 0x0008 != 0) u16()
    // 24-bit value made of 16 low bits then one byte, e.g. bytes 10 27 01 give 0x2710 + 0x010000 =
    // 75536.
    if (flags and 0x0010 != 0) distance = (u16().toLong()) or (data.get().toLong() and 0xff shl 16)
    if (flags and 0x0020 != 0) resistance = data.short.toInt()
    if (flags and 0x0040 != 0) power = data.short.toInt()
    // Fields behind flag bits 7..12 are not decoded; only their sizes are checked.
    val trailing = intArrayOf(2, 5, 1, 1, 2, 2)
    var expected = 0
    for ((bit, size) in trailing.withIndex()) {
        if (flags and (0x80 shl bit) != 0) expected += size
    }
    // Byte counts must match exactly; e.g. flags 0x0044 (speed, rpm, power) must leave 0 bytes
    // here.
    check(data.remaining() == expected)
    var mask = 0
    // Mask bits are 1 rpm, 2 power, 4 speed, 8 resistance, 16 distance; all-ones rpm, speed or
    // distance counts as absent.
    if (rpm != null && rpm != 0xffff) mask = mask or 1
    if (power != null) mask = mask or 2
    if (speed != null && speed != 0xffff) mask = mask or 4
    if (resistance != null) mask = mask or 8
    if (distance != null && distance != 0xffffffL) mask = mask or 16
    return Frame("hyperborea", epoch, sequence, timeMs, rpm, power, speed, resistance, distance, mask)
}

const val LIVE_DEADLINE_MS = 100L
internal val MONITOR = Regex("monitoring\\|off\\|(-|[0-9]+)\\|Running")

/**
 * With one thread and a SynchronousQueue, a task submitted while another runs is rejected, not
 * queued.
 */
internal val snapshots = ThreadPoolExecutor(
    0, 1, 30, TimeUnit.SECONDS, SynchronousQueue(),
    ThreadFactory { runnable -> Thread(runnable, "Nordic-bike-state").apply { isDaemon = true } },
)

/**
 * Rethrows any exception in the reply and requires one non-null string with nothing after it; both
 * parcels are recycled even on failure.
 */
internal fun readSnapshot(service: IBinder): String {
    val send = Parcel.obtain()
    val receive = Parcel.obtain()
    try {
        send.writeInterfaceToken("com.elteren.s22i.session.v1")
        check(service.transact(IBinder.FIRST_CALL_TRANSACTION, send, receive, 0))
        receive.readException()
        val json = checkNotNull(receive.readString())
        check(receive.dataAvail() == 0)
        return json
    } finally {
        receive.recycle()
        send.recycle()
    }
}
