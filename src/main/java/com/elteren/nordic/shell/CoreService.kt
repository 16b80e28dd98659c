/*
 * Hosts one Core engine in a bound Android service and lets other apps reach it through a single
 * binder transaction that carries a JSON request and returns a JSON string. The engine, the client
 * table and the lifetime flags are all touched on one shared single-thread worker. The binder
 * thread blocks on a submitted Callable while the worker checks the caller against trusted apps
 * and forwards the request to Core. After every engine call, withCore reopens lost databases and
 * syncRide recomputes whether the service must be started, in the foreground, or feeding a bike
 * source. Package broadcasts, binder deaths, binds and unbinds all funnel into that same worker.
 */
package com.elteren.nordic.shell

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.NoSuchElementException
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import nordic.core.App
import nordic.core.Core
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class CoreService : Service() {
    private companion object {
        const val DESCRIPTOR = "com.elteren.nordic.sdk.v1"
        const val CHANNEL = "workout"
        /**
         * After the last unbind, a started service stays needed for 20,000 ms (graceUntil) before
         * syncRide stops it.
         */
        const val GRACE_MS = 20_000L
        const val UNAVAILABLE = """{"error":"Unavailable"}"""
        const val INVALID = """{"error":"Invalid"}"""
        const val DENIED = """{"error":"Untrusted"}"""
        /**
         * Operations that switch the active profile; on success every other client is
         * disconnected.
         */
        val profileChanges = setOf("create", "select", "guest", "edit", "deleteRider", "dismissGuest")
        /**
         * One thread serializes all state; its core thread exits after 30 seconds idle and is
         * recreated on the next task. Being in the companion, it is shared by every service
         * instance.
         */
        val worker = ScheduledThreadPoolExecutor(1).apply {
            setKeepAliveTime(30, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true)
        }
    }

    /**
     * One connected caller, keyed in clients by its token binder; it is registered as the token's
     * death recipient.
     */
    private inner class Client(
        val uid: Int,
        val token: IBinder,
        val app: App,
    ) : IBinder.DeathRecipient {
        /**
         * id is the key passed to Core.request and Core.disconnect; session stays null until an
         * "open" succeeds, and dispatch drops any client still without a session after its
         * request.
         */
        val id = UUID.randomUUID().toString()
        var session: String? = null

        override fun binderDied() {
            // binderDied runs on a binder thread, so the disconnect is posted to the worker
            // instead of touching clients here.
            worker.execute { withCore { disconnect(this@Client) } }
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * At most four transactions wait on the worker at once; further callers get Busy immediately
     * instead of queueing.
     */
    private val pending = Semaphore(4)
    private val trusted by lazy { TrustedApps(applicationContext) }
    private val clients = mutableMapOf<IBinder, Client>()
    private var disk: AndroidSql? = null
    private var guest: AndroidSql? = null
    private var core: Core? = null
    private var source: BikeSource? = null
    private lateinit var ticker: ScheduledFuture<*>
    private var bindings = 0
    private var graceUntil = 0L
    private var foreground = false
    private var started = false
    /**
     * null means no bike source; true or false is the demo flag handed to BikeSource.start,
     * compared first so an unchanged mode never restarts the source.
     */
    private var monitoring: Boolean? = null
    /**
     * Bumped on every monitor change; callbacks from an older BikeSource carry their generation
     * and are ignored once it differs.
     */
    @Volatile private var epoch = 0L
    @Volatile private var destroyed = false
    private val packages = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only removal or data-clear names a package to drop; other package events just re-run
            // refresh.
            val removed = when (intent.action) {
                Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_DATA_CLEARED ->
                    intent.data?.schemeSpecificPart
                else -> null
            }
            worker.execute { withCore { refresh(it, removed) } }
        }
    }
    private val endpoint = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(DESCRIPTOR)
                return true
            }
            // Only one synchronous call code is served; one-way calls and calls with no reply
            // parcel return false.
            if (code != FIRST_CALL_TRANSACTION || flags and FLAG_ONEWAY != 0 || reply == null) return false
            data.enforceInterface(DESCRIPTOR)
            // The calling uid is read here on the binder thread, before the work moves to the
            // worker.
            val uid = Binder.getCallingUid()
            val token = data.readStrongBinder()
            // The remaining size is checked before readString, and any bytes left after the string
            // make the request INVALID.
            val payload = if (data.dataAvail() <= 131_080) data.readString() else null
            // Calls arriving on the main looper are answered UNAVAILABLE instead of blocking it on
            // the worker.
            val response = if (
                token == null ||
                payload == null ||
                payload.length > 65_536 ||
                data.dataAvail() != 0
            ) INVALID else if (
                destroyed ||
                Looper.myLooper() == Looper.getMainLooper()
            ) UNAVAILABLE else if (!pending.tryAcquire()) {
                """{"error":"Busy"}"""
            } else try {
                // null from withCore (no engine, destroyed, failure, or engine replaced mid-call)
                // becomes UNAVAILABLE.
                worker.submit(Callable {
                    withCore { dispatch(it, uid, token, payload) } ?: UNAVAILABLE
                }).get()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                UNAVAILABLE
            } catch (_: Exception) {
                UNAVAILABLE
            } finally {
                // The permit was taken just before try, so it is returned on every path.
                pending.release()
            }
            reply.writeNoException()
            // A response longer than 98,304 characters is replaced whole by a PayloadTooLarge
            // error rather than truncated.
            reply.writeString(
                if (response.length > 98_304) """{"error":"PayloadTooLarge"}"""
                else response,
            )
            return true
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(packages, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_DATA_CLEARED)
            addDataScheme("package")
        })
        // Databases open on the worker, off the main thread; the ticker's tasks queue behind this
        // one, so its first tick sees the opened core or null.
        worker.execute {
            openCore()
            syncRide()
        }
        ticker = worker.scheduleWithFixedDelay({
            withCore { it.tick() }
        }, 1, 1, TimeUnit.SECONDS)
    }

    /**
     * On any construction failure closeCore releases whichever databases already opened and leaves
     * core null, so withCore returns null until a rebind retries.
     */
    private fun openCore() {
        if (destroyed) return
        try {
            core = Core(
                db = AndroidSql(applicationContext).also { disk = it },
                guestDb = { AndroidSql(applicationContext, memory = true).also { guest = it } },
                now = { SystemClock.elapsedRealtime() },
                utc = { System.currentTimeMillis() },
            )
        } catch (error: Exception) {
            Log.e("CoreService", "Core startup failed", error)
            closeCore()
        }
    }

    private fun closeCore() {
        // core is cleared first, so disconnectAll only empties the client table and the closing
        // engine gets no per-client disconnect.
        val closing = core
        core = null
        disconnectAll()
        try {
            closing?.close()
        } catch (error: Exception) {
            Log.e("CoreService", "Core shutdown failed", error)
        } finally {
            // The database handles are closed even when Core.close throws.
            guest?.close()
            guest = null
            disk?.close()
            disk = null
        }
    }

    /**
     * Returns null when there is no engine, the service is destroyed, the block threw, or the
     * engine was replaced during the block.
     */
    private inline fun <T> withCore(block: (Core) -> T): T? {
        val engine = core ?: return null
        if (destroyed) return null
        val value = try {
            block(engine)
        } catch (error: Exception) {
            Log.e("CoreService", "Core event failed", error)
            null
        } finally {
            // Reopen everything when a database closed underneath the running core.
            val guestLost = engine.guestActive && guest?.isOpen == false
            // Example: if the disk handle closes during a request, monitoring stops, the core is
            // rebuilt, and this call's result is dropped because engine no longer equals core.
            if (!destroyed && (disk?.isOpen == false || guestLost)) {
                monitor(null)
                closeCore()
                openCore()
            }
            syncRide()
        }
        return value.takeIf { engine === core && !destroyed }
    }

    override fun onBind(intent: Intent): IBinder = endpoint.also { bound() }
    override fun onRebind(intent: Intent) = bound(rebind = true)
    /**
     * onBind returns the endpoint at once; the count change and client refresh happen later on the
     * worker.
     */
    private fun bound(rebind: Boolean = false) = worker.execute {
        bindings++
        graceUntil = 0
        if (rebind && core == null) openCore()
        withCore { refresh(it) }
    }

    /**
     * Returning true makes the system call onRebind for later binds.
     */
    override fun onUnbind(intent: Intent): Boolean = true.also {
        worker.execute {
            // The last unbind opens the grace window and drops every client; syncRide inside
            // withCore then decides whether to stop.
            if (--bindings == 0) {
                graceUntil = SystemClock.elapsedRealtime() + GRACE_MS
                withCore { disconnectAll() }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start the worker did not request itself is undone; stopSelfResult only stops if this
        // startId is the latest.
        worker.execute { if (!started) stopSelfResult(startId) }
        return START_STICKY
    }

    /**
     * Drops each client whose binder is dead or whose app is neither system nor an exact match for
     * a trusted installed app other than the removed package. If the approval lookup throws, the
     * list is empty and every non-system client is dropped.
     */
    private fun refresh(engine: Core, removed: String? = null) {
        val apps = try {
            trusted.installed(engine.approvals())
        } catch (_: Exception) {
            emptyList()
        }
        clients.values.filterNot {
            it.token.isBinderAlive() && (
                it.app.system ||
                    apps.any { trusted -> it.app.packageName != removed && it.app matches trusted }
                )
        }.forEach(::disconnect)
        engine.installed = if (removed != null) {
            apps.filterNot { it.packageName == removed }
        } else apps
    }

    /**
     * Every identity field must be equal, with signer compared by content, so a change in build,
     * signer or caps counts as a different app.
     */
    private infix fun App.matches(other: App) = id == other.id &&
        packageName == other.packageName &&
        build == other.build &&
        signer.contentEquals(other.signer) &&
        caps == other.caps &&
        system == other.system

    private fun disconnect(client: Client) {
        // Only the instance currently registered for its token is removed, so a repeated or stale
        // disconnect does nothing.
        if (clients[client.token] !== client) return
        clients.remove(client.token)
        try {
            client.token.unlinkToDeath(client, 0)
        } catch (_: NoSuchElementException) {
        }
        core?.disconnect(client.id)
    }

    private fun disconnectAll() =
        clients.values.toList().forEach(::disconnect)

    private fun dispatch(engine: Core, uid: Int, token: IBinder, payload: String): String {
        val caller = try {
            trusted.caller(uid, engine.installed)
        } catch (_: Exception) {
            null
        }
        // Clients of this uid whose recorded app no longer matches the current caller, or whose
        // caller is no longer trusted, are dropped before serving.
        val changed = clients.values.filter {
            it.uid == uid && (caller == null || !(it.app matches caller))
        }
        if (changed.isNotEmpty()) {
            changed.forEach(::disconnect)
            refresh(engine)
        }
        val app = caller ?: return DENIED
        // In-process binder tokens are only accepted from this app itself.
        if (uid != Process.myUid() && token is Binder) return DENIED
        val request: JSONObject
        try {
            val tokens = JSONTokener(payload)
            // The value must be an object and nextClean must reach end of input, so "{} x" is
            // INVALID; overly deep nesting is caught as StackOverflowError.
            request = tokens.nextValue() as? JSONObject ?: return INVALID
            if (tokens.nextClean() != 0.toChar()) return INVALID
        } catch (_: JSONException) {
            return INVALID
        } catch (_: StackOverflowError) {
            return INVALID
        }
        val op = request.opt("op") as? String ?: return INVALID
        if (op == "demo" && !app.system) return DENIED
        // The first library page, handoff and open reload the trusted list, so newly approved apps
        // are seen.
        if ((op == "library" && request.optInt("offset", 0) == 0) || op == "handoff" || op == "open") {
            refresh(engine)
        }
        val existing = clients[token]
        if (existing != null && existing.uid != uid) return DENIED
        // A token without a session may only send "open"; anything else gets ProfileChanged.
        if (existing == null && op != "open") return """{"error":"ProfileChanged"}"""
        val client = existing
            ?: if (clients.values.count { it.uid == uid } >= 8) return """{"error":"Busy"}"""
            else Client(uid, token, app).also {
                // linkToDeath throws if the caller process is already dead; withCore logs it and
                // the call answers UNAVAILABLE without registering the client.
                token.linkToDeath(it, 0)
                clients[token] = it
            }
        try {
            if (!token.isBinderAlive()) {
                disconnect(client)
                return UNAVAILABLE
            }
            // The engine may open a guest database during the request; a failed "guest" op puts
            // back the earlier handle.
            val snapshot = guest
            val response = engine.request(app, client.id, request)
            if (response.has("error")) {
                if (op == "guest") guest = snapshot
                val error = response.optString("error")
                // Only an error about this client's current session ends it; an error naming an
                // older session leaves the client connected.
                if ((error == "ProfileChanged" || (!app.system && error == "Untrusted")) &&
                    client.session == request.opt("session")
                ) disconnect(client)
            } else when (op) {
                "open" -> client.session = response.getString("session")
                "close" -> disconnect(client)
                in profileChanges -> {
                    if (!engine.guestActive) guest = null
                    clients.values.filter { it !== client }.forEach(::disconnect)
                }
            }
            return response.toString()
        } finally {
            // Any client still without a session, such as one whose open failed, leaves the table
            // here.
            if (client.session == null) disconnect(client)
        }
    }

    /**
     * Example: started, last unbind at time t, no recording and no clients: needed holds until t
     * plus 20,000 ms, then the next tick's syncRide stops the service.
     */
    private fun syncRide() {
        if (destroyed) return
        val engine = core
        val recording = engine?.recording == true
        val needed = recording || engine != null && (
            (bindings > 0 && clients.isNotEmpty()) ||
                (
                    started &&
                        (bindings > 0 || SystemClock.elapsedRealtime() < graceUntil)
                    )
            )
        try {
            if (recording != foreground) {
                if (recording) startForeground(1, notification())
                else stopForeground(true)
                foreground = recording
            }
            if (started != needed) {
                // A null from startService makes checkNotNull throw IllegalStateException, caught
                // below, leaving started unchanged.
                if (needed) checkNotNull(startService(Intent(this, CoreService::class.java)))
                else stopSelf()
                started = needed
            }
        } catch (error: RuntimeException) {
            Log.e("CoreService", "Could not update workout service lifetime", error)
        }
        // Raw sensing also runs without a recording when a bound client holds the "bike.observe"
        // capability.
        val rawAccess = !recording && bindings > 0 && clients.values.any {
            it.app.caps.contains("bike.observe")
        }
        monitor(if (engine != null && (engine.sensing || rawAccess)) engine.demo else null)
    }

    private fun monitor(mode: Boolean?) {
        if (monitoring == mode) return
        monitoring = mode
        val generation = ++epoch
        core?.signal = if (mode == null) "Idle" else "Connecting"
        // BikeSource is swapped on the main thread, and its frame and status callbacks hop back to
        // the worker.
        main.post {
            if (destroyed || epoch != generation) return@post
            source?.close()
            source = null
            if (mode != null) source = BikeSource(
                applicationContext,
                { frame -> worker.execute {
                    if (epoch == generation) withCore { engine -> engine.frame(frame) }
                } },
                { status -> worker.execute {
                    if (epoch == generation) withCore { engine -> engine.signal = status }
                } },
            ).also { it.start(mode) }
        }
    }

    private fun notification(): Notification {
        // Notification channels exist only from API 26; older versions use the channel-less
        // builder.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL, "Workout", NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, CHANNEL)
        } else {
            Notification.Builder(this)
        }
        return builder
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("Nordic OS")
            .setContentText("Ride in progress")
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, HomeActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    ),
                    if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0,
                ),
            )
            .build()
    }

    override fun onDestroy() {
        // Set first so binder calls and queued withCore blocks see the service as gone.
        destroyed = true
        unregisterReceiver(packages)
        ticker.cancel(false)
        source?.close()
        source = null
        // closeCore runs on the worker after any tasks already queued there.
        worker.execute { closeCore() }
        super.onDestroy()
    }
}
