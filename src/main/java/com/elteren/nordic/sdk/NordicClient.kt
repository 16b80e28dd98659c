/*
 * Keeps one binding to the shell's service and sends JSON operations over it one at a time.
 * connect queues an "open" request and binds on a worker thread. Once the service connects,
 * sendNext works through the pending queue in order, with each reply popping the head and starting
 * the next. Queue state, the bound flag and the remote binder are used only on the main thread,
 * while binder calls run on the single worker. Any fatal error, timeout, binder death or close
 * ends the client through stop, and a stopped client never reconnects.
 */
package com.elteren.nordic.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.Closeable
import java.util.ArrayDeque
import java.util.concurrent.Executors
import org.json.JSONObject

class NordicClient(context: Context) : Closeable {

    fun interface Callback {
        fun onResult(result: JSONObject)
    }

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "NordicClient") }
    private val wire = Wire()
    private val pending = ArrayDeque<Request>()
    /**
     * One timer guards whichever request is at the head of the queue; when it fires, the whole
     * client stops with a Timeout error.
     */
    private val timeout = Runnable { stop(error("Timeout")) }
    /**
     * Fallback unbind, run either after the worker finishes closing the session or TIMEOUT_MS
     * after stop; unbind cancels whichever is still waiting.
     */
    private val release = Runnable { unbind() }
    /**
     * Death notices can arrive off the main thread, so stop is posted to keep state changes on
     * main.
     */
    private val death = IBinder.DeathRecipient { main.post(::stop) }
    /**
     * Volatile because the worker reads it to abandon work after stop.
     */
    @Volatile
    private var stopped = false
    private var started = false
    private var bound = false
    private var remote: IBinder? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder?) {
            if (stopped) return
            // Only the first connection from the expected component with a non-null binder is
            // accepted; anything else ends the client.
            if (name == component && service != null && remote == null) {
                remote = service
                sendNext(service)
            } else {
                stop()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            stop()
        }

        override fun onBindingDied(name: ComponentName) {
            stop()
        }

        override fun onNullBinding(name: ComponentName) {
            stop()
        }
    }

    fun connect(callback: (JSONObject) -> Unit) {
        main.post {
            if (stopped) {
                callback(error("Disconnected"))
                return@post
            }
            if (started) {
                callback(error("AlreadyConnected"))
                return@post
            }
            started = true
            pending.add(Request("open", JSONObject().put("api", 1).put("destination", "open"), callback))
            // This timer covers both binding and the open reply; sendNext does not rearm it for
            // "open".
            main.postDelayed(timeout, TIMEOUT_MS)
            execute {
                verifySignature()
                if (stopped) return@execute
                val intent = Intent().setComponent(component)
                try {
                    if (!app.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                        throw WireFailure("Unavailable")
                    }
                } finally {
                    // Marked bound whatever bindService did, so a later unbind always calls
                    // unbindService. If stop ran before this post, its unbind saw bound as false,
                    // so unbind runs again here.
                    main.post {
                        bound = true
                        if (stopped) unbind()
                    }
                }
            }
        }
    }

    fun call(op: String, args: JSONObject, callback: (JSONObject) -> Unit) {
        // A request rejected here is still queued through the main thread, carrying its error as args.
        val request = try {
            if (op.length > MAX_REQUEST) throw WireFailure("TooLarge")
            if (op.isBlank() || op == "open" || op == "close") throw WireFailure("Invalid")
            Request(op, snapshot(args), callback)
        } catch (e: Exception) {
            // The null op makes sendNext return these args as the result without touching the
            // wire, so the error still reaches its callback in queue order.
            Request(null, error((e as? WireFailure)?.code ?: "Invalid"), callback)
        }
        main.post {
            val target = remote
            // Calls are refused before the service connects, while the open reply is still
            // pending, and after stop; the callback then gets Disconnected on a later main-thread
            // turn.
            if (stopped || target == null || pending.peek()?.op == "open") {
                main.post { callback(error("Disconnected")) }
                return@post
            }
            pending.add(request)
            // Only an idle queue starts sending; otherwise sendNext's reply handler reaches this
            // request in turn.
            if (pending.size == 1) sendNext(target)
        }
    }

    fun call(op: String, callback: (JSONObject) -> Unit) {
        call(op, JSONObject(), callback)
    }

    fun connect(callback: Callback) {
        connect(callback::onResult)
    }

    fun call(op: String, callback: Callback) {
        call(op, callback::onResult)
    }

    fun call(op: String, args: JSONObject, callback: Callback) {
        call(op, args, callback::onResult)
    }

    override fun close() {
        if (Looper.myLooper() == main.looper) stop() else main.post(::stop)
    }

    private fun verifySignature() {
        if (app.packageManager.checkSignatures(app.packageName, SHELL) !=
            PackageManager.SIGNATURE_MATCH
        ) {
            throw WireFailure("Untrusted")
        }
    }

    private fun sendNext(service: IBinder) {
        // The head stays queued until its reply is handled, which is how call sees that the queue
        // is busy.
        val op = pending.first.op
        val args = pending.first.args
        if (op != "open") main.postDelayed(timeout, TIMEOUT_MS)
        execute {
            if (op == "open") {
                verifySignature()
                if (stopped) return@execute
                service.linkToDeath(death, 0)
            }
            if (stopped) return@execute
            val result = if (op == null) args else wire.request(service, op, args)
            main.post {
                if (stopped) return@post
                val outcome = result.opt("error")
                // A failed open, ProfileChanged or Disconnected ends the client. Other error
                // results go to the caller like normal replies: for example, {"error":"Busy"} on a
                // save goes to its callback, and the next request is then sent.
                if (op == "open" && outcome != null || outcome == "ProfileChanged" || outcome == "Disconnected") {
                    stop(result)
                } else {
                    main.removeCallbacks(timeout)
                    pending.removeFirst().callback(result)
                    if (pending.isNotEmpty()) sendNext(service)
                }
            }
        }
    }

    private fun execute(action: () -> Unit) {
        worker.execute {
            if (stopped) return@execute
            try {
                action()
            } catch (e: Exception) {
                val code = when (e) {
                    is WireFailure -> e.code
                    is SecurityException -> "Untrusted"
                    else -> "Disconnected"
                }
                main.post { stop(error(code)) }
            }
        }
    }

    private fun stop(firstError: JSONObject = error("Disconnected")) {
        if (stopped) return
        stopped = true
        main.removeCallbacks(timeout)
        val target = remote
        // After a timeout the worker is likely blocked in a transaction, so the binding is dropped
        // at once rather than after the close.
        if (firstError.opt("error") == "Timeout") {
            unbind()
        } else {
            main.postDelayed(release, TIMEOUT_MS)
        }
        // This uses worker directly because execute skips work once stopped; shutdown still lets
        // this queued task run.
        worker.execute {
            try {
                if (target != null) wire.close(target)
            } finally {
                main.post(release)
            }
        }
        worker.shutdown()
        // Only the first pending request gets the original error; the rest are told "Disconnected".
        var reported = firstError
        while (pending.isNotEmpty()) {
            val request = pending.removeFirst()
            val result = reported
            main.post { request.callback(result) }
            reported = error("Disconnected")
        }
    }

    /**
     * Can run more than once: the release timer is cancelled, remote is cleared, and the bound
     * check keeps unbindService to a single call.
     */
    private fun unbind() {
        main.removeCallbacks(release)
        runCatching { remote?.unlinkToDeath(death, 0) }
        remote = null
        if (bound) {
            bound = false
            runCatching { app.unbindService(connection) }
        }
    }

    /**
     * op is null for a request rejected in call, whose args already hold its error result.
     */
    private class Request(
        val op: String?,
        val args: JSONObject,
        val callback: (JSONObject) -> Unit,
    )
}

internal val component = ComponentName(SHELL, "com.elteren.nordic.shell.CoreService")
private const val SHELL = "com.elteren.nordic.shell"
private const val TIMEOUT_MS = 10_000L
