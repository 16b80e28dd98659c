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
import android.os.SystemClock

import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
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
        val package_ = manager.getPackageInfo(REMOTE_PACKAGE, 0)
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            package_.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            package_.versionCode.toLong()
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
                socket.connect(InetSocketAddress("127.0.0.1", REMOTE_PORT), 1_500)
                socket.soTimeout = 1_500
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
        val remaining = binder ?: error("Required value was null.")
        val request = snapshots.submit<String> { readSnapshot(remaining) }
        try {
            // The 100 ms budget includes time already spent since startedAt, which stream sets to
            // the message's receive time. If 30 ms have passed, the read may wait 70 ms, and a
            // budget that is already used up fails at once.
            val timeout = BINDER_READ_MILLIS - (SystemClock.elapsedRealtime() - startedAt)
            check(timeout > 0)
            val value = request.get(timeout, TimeUnit.MILLISECONDS)
            val completed = SystemClock.elapsedRealtime() - startedAt
            check(completed in 0..BINDER_READ_MILLIS)
            check(remaining === binder && connected)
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
