/*
 * Core mediates bridge requests from registered apps to the rider's stored profile and workout
 * data, tracking per-client sessions, which client holds ride control, and a Recorder fed by bike
 * frames. Requests enter through request, which checks the app and session, then dispatches to
 * open, state, mutate or the system-only operations. Mutations run through atomic, so a failed
 * store transaction restores the recorder. frame, tick and disconnect share the recording, failed,
 * latest and checkpoint state with those paths: frames feed the recorder, tick flushes it or
 * retries recovery, and a storage failure sets failed until recovery succeeds. close comes last;
 * after it, requests answer Disconnected and frames and ticks are ignored.
 */
package nordic.core

import java.io.Closeable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Profiles receives db and guestDb. now supplies the clock compared against frame times,
 * checkpoints and invite deadlines. utc is the time passed to registrations and workout mutations.
 */
internal class Core(
    db: Sql,
    guestDb: () -> Sql,
    private val now: () -> Long,
    private val utc: () -> Long,
) : Closeable {
    private companion object {
        /**
         * App id of the system app. request accepts a system app only with this id, and
         * registration, approvals and library listings leave it out.
         */
        const val HOME = "nordic.home"
    }

    private val profiles = Profiles(db, guestDb)
    /**
     * The now() value of the last recorder flush. With checkpoint 10,000, a tick at 14,999 skips
     * the flush and a tick at 15,000 flushes.
     */
    private var checkpoint = now()
    /**
     * Null when no ride is recording or after stopCredit. begin, pause and resume replace it with
     * a fresh Recorder attached to the workout.
     */
    private var recorder: Recorder? = null
    /**
     * True from a begin until an end. init also sets it when an open workout row exists.
     */
    var recording = false
        private set
    var demo = false
        private set
    /**
     * Reported by state unless a storage failure is active, in which case state reports "Recording
     * error".
     */
    var signal = "Waiting for bike data"
    /**
     * Last accepted frame, used by state and by frame's ordering checks. It is cleared on demo
     * toggles, end, account changes and stopCredit.
     */
    private var latest: Frame? = null
    /**
     * Keyed by client id. Insertion order lets handoff's lastOrNull pick the most recently opened
     * session of an app.
     */
    private val sessions = LinkedHashMap<String, Session>()
    /**
     * Client that controls the ride, or null when no client does.
     */
    private var holder: String? = null
    /**
     * A release that takes control when it opens a session before inviteUntil.
     */
    private var invited: App? = null
    private var inviteUntil = 0L
    /**
     * Set by stopCredit and cleared only when tick's recovery succeeds. While it is set, frames
     * are dropped and sequenced mutations fail.
     */
    private var failed = false
    private var closed = false

    /** Installed third-party apps that could be registered; Home and system apps are left out. */
    var installed: List<App> = emptyList()
        set(value) {
            val disk = profiles.disk
            // All registrations run in one disk transaction, and field keeps only apps whose
            // registration threw no Fault.
            field = disk.transaction { registerInstalled(value, disk) }
            // Sessions of apps whose release is no longer installed are dropped.
            sessions.filter { !it.value.app.system && installed.none(it.value.app::sameRelease) }
                .keys
                .forEach(::disconnect)
            // The invitation is dropped when its release is no longer installed.
            invited?.takeIf { installed.none(it::sameRelease) }?.let { invited = null }
        }

    private val store get() = profiles.db
    /**
     * Throws NoProfile while no rider is selected.
     */
    private val rider get() = profiles.rider ?: throw Fault("NoProfile")
    /**
     * True only while a recorder exists and no storage failure is active.
     */
    val sensing get() = recorder != null && !failed
    val guestActive get() = profiles.guest

    init {
        // Recovery runs before the open-ride lookup, so that lookup reads the state left by
        // Activities.recover. A resumed ride has recording set but no recorder until the next
        // begin, pause or resume.
        db.transaction { Activities(db).recover() }
        openRide()?.let {
            recording = true
            demo = it.int("demo") == 1
        }
    }

    /** Returns the acquired, verified and non-revoked third-party apps with their granted capabilities. */
    fun approvals(): List<App> {
        // Capability rows are grouped into a map from app id to capability list. An app with no
        // rows gets an empty set.
        val approvals = profiles.disk.rows("SELECT app_id,capability FROM app_capability")
            .groupBy({ it.str("app_id") }, { it.str("capability") })
        return profiles.disk.rows(
            """SELECT * FROM app WHERE app_id<>? AND revoked=0 AND verified_title IS NOT NULL
            AND acquired_utc_ms IS NOT NULL""",
            HOME,
        ).map {
            val app = it.str("app_id")
            App(
                app,
                it.str("verified_title"),
                it.str("package_name"),
                it.int("highest_verified_build"),
                it.bytes("signer_sha256"),
                approvals[app].orEmpty().toSet(),
            )
        }
    }

    /**
     * System apps and HOME are always skipped. A Fault from register drops only that app; any
     * other exception leaves the transaction, so installed keeps its old value.
     */
    private fun registerInstalled(installed: List<App>, sql: Sql): List<App> =
        installed.filter { app ->
            if (app.system || app.id == HOME) return@filter false
            try {
                register(sql, app, utc())
                true
            } catch (_: Fault) {
                false
            }
        }

    /**
     * Returns null when no workout has open_slot=1.
     */
    private fun openRide(): Row? =
        one(store, "SELECT * FROM workout WHERE open_slot=1")

    /** Handles one bridge request and reports failures as an `error` code in the response. */
    fun request(app: App, client: String, request: JSONObject): JSONObject = try {
        if (closed) throw Fault("Disconnected")
        // Only Home may be a system app, and a third-party app must match an installed release.
        if (app.system != (app.id == HOME) || (!app.system && installed.none(app::sameRelease)))
            throw Fault("Untrusted")
        // open is handled before the session lookup because the client has no session yet.
        if (request.getString("op") == "open") return open(app, client, request)
        val session = sessions[client] ?: throw Fault("ProfileChanged")
        // A stale token is reported as ProfileChanged, the same code a client gets after an
        // account change clears its session.
        if (!session.app.sameRelease(app) || session.token != request.optString("session"))
            throw Fault("ProfileChanged")
        if (request.getString("op") == "close") { disconnect(client); return JSONObject() }
        // A missing app row also counts as revoked: null?.let yields null, and null != false is
        // true, so the client is disconnected and gets Untrusted.
        if (!app.system && one(
                profiles.disk,
                "SELECT revoked FROM app WHERE app_id=?",
                app.id,
            )?.int("revoked")?.let { it != 0 } != false
        ) { disconnect(client); throw Fault("Untrusted") }
        when (val op = request.getString("op")) {
            "progress" -> {
                app.requireCap("progress.own")
                Activities(store).progress(app, rider)
            }
            "history", "detail", "markers" -> {
                app.requireCap("workout.request")
                History(store).read(app, rider, request)
            }
            "state" -> state(app, client)
            "begin", "pause", "resume", "end", "beginPart", "suspendPart",
            "resumePart", "mark", "commit", "deleteWorkout" -> mutate(app, client, op, request)
            else -> system(app, client, op, request)
        }
    } catch (e: Fault) {
        // Faults keep their own code, JSON and argument errors become Invalid, and any other
        // exception becomes Unavailable.
        JSONObject().put("error", e.code)
    } catch (_: JSONException) {
        JSONObject().put("error", "Invalid")
    } catch (_: IllegalArgumentException) {
        JSONObject().put("error", "Invalid")
    } catch (_: Exception) {
        JSONObject().put("error", "Unavailable")
    }

    /** Opens a session for the client and returns its token and granted capabilities. */
    private fun open(app: App, client: String, q: JSONObject): JSONObject {
        // A missing api field defaults to -1, so it fails with Incompatible just as any value
        // other than 1 does.
        if (q.optInt("api", -1) != 1) throw Fault("Incompatible")
        if (q.optString("destination", "open") !in listOf("open", "continue"))
            throw Fault("InvalidDestination")
        if (!app.system && profiles.rider == null) throw Fault("NoProfile")
        if (sessions.containsKey(client)) throw Fault("AlreadyOpen")
        if (!app.system) {
            app.requireCap("profile.basic")
            // While a guest profile is active, the app is registered in profiles.disk as well as
            // in the store.
            if (profiles.guest) profiles.disk.transaction { register(profiles.disk, app, utc()) }
        }
        store.transaction { register(store, app, utc()) }
        val s = Session(app, newId())
        sessions[client] = s
        // An expired invitation is discarded before the control check, so a late open cannot take
        // control through it.
        if (now() >= inviteUntil) invited = null
        // An invited release, or Home when nobody holds control, takes control on open.
        if (invited?.sameRelease(app) == true || app.system && invited == null && holder == null) {
            holder = client
            invited = null
        }
        return JSONObject()
            .put("session", s.token).put("api", 1).put("appId", app.id)
            .put("capabilities", JSONArray().apply {
                // Capabilities are sorted so clients always receive them in a stable order.
                app.caps.sorted().forEach(::put)
            })
    }

    /** Operations reserved for the system app. Account changes detach every other client. */
    private fun system(app: App, client: String, op: String, q: JSONObject): JSONObject {
        if (!app.system) throw Fault("Denied")
        when (op) {
            "profiles" -> return profiles.list()
            "library" -> return library(q.optInt("offset", 0))
            "canInstall" -> {
                // checkRelease reports a rejected release by throwing, and request turns that into
                // the error response.
                if (recording) throw Fault("Busy")
                profiles.requireSetup()
                checkRelease(
                    profiles.disk,
                    q.getString("appId"), q.getString("packageName"),
                    q.getString("signerSha256").hexToByteArray(), q.getInt("versionCode"),
                )
                return JSONObject()
            }
            "handoff" -> {
                val id = q.getString("appId")
                // A handoff to HOME targets the calling app itself.
                val target = if (id == HOME) {
                    app
                } else {
                    if (profiles.rider == null) throw Fault("NoProfile")
                    (installed.singleOrNull { it.id == id } ?: throw Fault("Untrusted"))
                        .also { profiles.disk.transaction { register(profiles.disk, it, utc()) } }
                }
                // The new holder: Home's own client, or the target's open session unless it is being launched.
                val newHolder = when {
                    id == HOME -> client
                    q.optBoolean("launch") -> null
                    else -> sessions.entries.lastOrNull { it.value.app.id == id }?.key
                }
                // Flush attribution before control changes hands.
                if (holder != newHolder) suspendAttribution()
                holder = newHolder
                // Without a session to hand control to, the target is invited for a short while.
                invited = if (newHolder == null) target else null
                // The deadline is set even when no one is invited. For a handoff at 100,000, opens
                // up to 119,999 can still claim control, and an open at 120,000 clears the
                // invitation.
                inviteUntil = now() + 20_000
                return JSONObject()
            }
            "demo" -> {
                if (recording) throw Fault("Busy")
                // latest is cleared so that a frame of the previous mode is never shown after the
                // switch.
                demo = q.getBoolean("enabled"); latest = null
                signal = if (demo) "Simulated · no credit" else "Waiting for bike data"
                return JSONObject()
            }
            "create", "deleteRider", "select", "edit", "guest", "dismissGuest" -> {}
            else -> throw Fault("UnknownOperation")
        }
        // Account changes are refused while a ride is recording.
        if (recording) throw Fault("Busy")
        // After a successful change, only the caller's session survives and it holds control.
        profiles.change(op, q, app, utc())
        sessions.keys.retainAll(setOf(client))
        holder = client; invited = null; latest = null
        return JSONObject()
    }

    /** Lists one page of acquired apps with their install state and home summaries. */
    private fun library(offset: Int): JSONObject {
        if (offset < 0) throw Fault("Invalid")
        // One extra row is fetched to tell whether another page follows.
        val rows = profiles.disk.rows(
            """
            SELECT app_id, verified_title, package_name, revoked FROM app
            WHERE app_id<>? AND acquired_utc_ms IS NOT NULL ORDER BY app_id LIMIT ? OFFSET ?
        """, HOME, 65, offset,
        )
        // With 65 rows fetched, the page keeps 64 and more becomes true. With 64 or fewer rows,
        // more is false.
        val page = rows.take(64)
        val ids = page.map { it.str("app_id") }
        // One placeholder per id follows the rider parameter, so the ids bind in order after
        // profiles.rider.
        val summaries = if (ids.isEmpty()) emptyMap() else store.rows(
            "\n            SELECT app_id, home_summary FROM progress WHERE rider_id=? AND app_id IN (" +
                ids.joinToString { "?" } + ")\n        ", profiles.rider, *ids.toTypedArray(),
        ).associate { it.str("app_id") to it.get("home_summary") }
        val installedRows = installed.associateBy { it.id }
        return JSONObject().put("apps", JSONArray().apply {
            page.forEach { row ->
                val id = row.str("app_id")
                val app = installedRows[id]
                put(JSONObject()
                    .put("appId", id)
                    .put("title", app?.title ?: row.get("verified_title") ?: id)
                    .put("packageName", row.str("package_name"))
                    .put("installed", app != null && row.int("revoked") == 0)
                    .put("acquired", true)
                    .put("summary", summaries[id]))
            }
        }).put("more", rows.size > 64)
    }

    /**
     * Applies a workout mutation once per request inside a store transaction, keeping the recorder
     * in step with the ride state.
     */
    private fun mutate(app: App, client: String, op: String, q: JSONObject): JSONObject {
        // A commit with finish is sequenced. A commit with only progress is not sequenced.
        // deleteWorkout is neither.
        val progress = op == "commit" && q.has("progress")
        val sequenced = op != "deleteWorkout" && (op != "commit" || q.has("finish"))
        if (op == "deleteWorkout" && !app.system) throw Fault("Denied")
        if (op == "commit" && !sequenced && !progress) throw Fault("Invalid")
        // One reference time serves the flush, the new recorder's attach and the checkpoint, so
        // they agree.
        val reference = now(); val utc = utc()
        var inputControl = false
        val response = atomic { once(store, rider, app, q, utc) {
            // For deleteWorkout, the block returns History.read's response without calling
            // Activities.apply.
            if (op == "deleteWorkout") return@once History(store).read(app, rider, q)
            if (progress) {
                app.requireCap("progress.own")
                if (q.getJSONObject("progress").has("homeSummary"))
                    app.requireCap("home.publish")
            }
            if (sequenced) {
                app.requireCap("workout.request")
                // Besides the holder, the system app may pause, resume and end the ride.
                if (client != holder && (!app.system || op !in listOf("pause", "resume", "end")))
                    throw Fault("NotInControl")
                if (failed) throw Fault("RecordingError")
                // The recorder is flushed up to reference before the mutation is applied.
                recorder?.flush(reference)
                inputControl = true
            }
            val response = Activities(store).apply(app, rider, q, utc, demo = demo)
            when (op) {
                "begin", "pause", "resume" -> recorder = Recorder(store).also {
                    it.attach(response.getString("workout"), reference)
                }
                "end" -> recorder = null
            }
            response
        } }
        // Ride flags change only after the transaction commits. An exception skips this, so
        // recording and checkpoint keep their previous values.
        if (inputControl) {
            checkpoint = reference
            recording = op != "end"
            if (op == "end") latest = null
        }
        return response
    }

    /** Runs [block] in a store transaction and restores the recorder if it fails. */
    private fun <T> atomic(block: () -> T): T {
        // The copy lets a rolled-back transaction leave the recorder in step with the store.
        val shadow = recorder?.copy()
        try {
            return store.transaction(block)
        } catch (e: Exception) {
            recorder = shadow
            // Only unexpected errors during a recording stop crediting. Faults and bad input leave
            // the ride's credit running.
            if (recording && e !is Fault && e !is JSONException && e !is IllegalArgumentException)
                stopCredit()
            throw e
        }
    }

    /** Flushes the recorder and suspends the open workout part. */
    private fun suspendAttribution() {
        if (recording && !failed) {
            val reference = now()
            atomic { recorder?.flush(reference); Activities(store).suspendPart() }
            checkpoint = reference
        }
    }

    /** Ends the client's session; if it held control, attribution is suspended. */
    fun disconnect(client: String) {
        // Only removing the holder's session clears control and suspends attribution.
        if (sessions.remove(client) != null && holder == client) {
            holder = null
            try {
                suspendAttribution()
            } catch (_: Exception) {
                // Any failure while suspending stops crediting, including failures that atomic did
                // not already handle.
                stopCredit()
            }
        }
    }

    fun frame(frame: Frame) {
        // Only recent frames matching the demo mode are accepted.
        if (closed || failed || now() - frame.timeMs !in 0L..2_000L || demo != frame.simulated) return
        latest?.let {
            // A frame older than the accepted one is dropped regardless of its source.
            if (it.timeMs > frame.timeMs) return
            // Within one source and epoch, only a newer sequence number is accepted.
            if (it.source == frame.source && it.epoch == frame.epoch && it.sequence >= frame.sequence) return
        }
        latest = frame
        // Simulated frames can be shown by state but never reach the recorder.
        if (!frame.simulated) recorder?.accept(frame)
    }

    /** Stops crediting the ride after a storage failure. */
    private fun stopCredit() {
        // Dropping the recorder ends crediting until a later begin, pause or resume attaches a new
        // one.
        failed = true; recorder = null; latest = null
    }

    /** Retries recovery after a failure, otherwise flushes the recorder every five seconds. */
    fun tick() {
        if (!recording || closed) return
        val reference = now()
        if (failed) {
            // Successful recovery clears failed, but the recorder stays null until the next
            // mutation attaches one.
            try { store.transaction { Activities(store).recover() }; failed = false }
            catch (_: Exception) { }
            return
        }
        if (recorder == null || reference - checkpoint < 5_000) return
        try {
            store.transaction { recorder?.flush(reference) }
            checkpoint = reference
        } catch (_: Exception) {
            // A failed periodic flush stops crediting, and the next tick retries recovery.
            stopCredit()
        }
    }

    /**
     * Returns the profile, control and signal state plus whatever week, bike and ride data the
     * caller's capabilities allow.
     */
    private fun state(app: App, client: String): JSONObject {
        val reference = now()
        val response = JSONObject()
            .put("profile", profiles.current())
            .put("control", client == holder)
            .put("demo", demo)
            .put("signal", if (failed) "Recording error" else signal)
        // The week is included only when a rider exists, because rider would otherwise throw
        // NoProfile.
        if (profiles.rider != null && (app.system || "fitness.week" in app.caps))
            response.put("week", History(store).week(rider, utc()))
        latest?.takeIf {
            (app.system || "bike.observe" in app.caps) && reference - it.timeMs in 0..2_000
        }?.let {
            // `valid` flags: 1 cadence, 2 power, 4 speed.
            response.put("bike", JSONObject().put("timeMs", it.timeMs).put("simulated", it.simulated)
                .apply {
                    if (it.valid and 1 != 0)
                        // cadenceHalf is divided by two, so 181 becomes 90.5 rpm. A speedCenti of
                        // 2534 becomes a speed of 25.34.
                        it.cadenceHalf?.let { value -> put("rpm", value / 2.0) }
                    if (it.valid and 2 != 0)
                        it.watts?.let { value -> put("watts", value) }
                    if (it.valid and 4 != 0)
                        it.speedCenti?.let { value -> put("speed", value / 100.0) }
                })
        }
        if (recording && (app.system || "workout.request" in app.caps)) {
            // Recording without an open workout row fails the whole state request.
            val row = openRide() ?: throw Fault("Unavailable")
            val workout = row.str("workout_id")
            // The recorder's live figures take precedence over the stored totals.
            response.put("ride", (recorder?.live(reference) ?: JSONObject()
                // Without a live recorder the stored totals are reported.
                .put("elapsedMs", row.long("recording_ms") + row.long("paused_ms"))
                .put("pausedMs", row.long("paused_ms"))
                .put("activeMs", row.long("active_ms"))
                .put("coverageMs", row.long("cadence_coverage_ms")))
                .put("workout", workout)
                .put("state", if (failed) "interrupted" else row.str("state"))
                .put("revision", row.long("revision"))
                // Part owner, attribution and markers are only shown to the system app or the part's own app.
                .put("attributed", false)
                .put("markers", 0).apply {
                    one(store, "SELECT * FROM workout_part WHERE workout_id=? AND outcome='open'", workout)
                        ?.let { part ->
                            put("part", part.int("part_no"))
                            if (app.system || part.str("app_id") == app.id) {
                                val partNumber = part.int("part_no")
                                val latestBoundary = one(
                                    store,
                                    "SELECT part_no FROM workout_boundary" +
                                        " WHERE workout_id=?" +
                                        " ORDER BY boundary_no DESC LIMIT 1",
                                    workout,
                                )
                                put("appId", part.str("app_id"))
                                put("label", part.str("label"))
                                // The part is attributed when the latest boundary's part_no, which
                                // get returns as a Long, equals the open part, and no storage
                                // failure is active.
                                put(
                                    "attributed",
                                    !failed && latestBoundary?.get("part_no") ==
                                        partNumber.toLong(),
                                )
                                put(
                                    "markers",
                                    one(
                                        store,
                                        "SELECT count(*) n FROM activity_marker" +
                                            " WHERE workout_id=? AND part_no=?",
                                        workout,
                                        partNumber,
                                    )!!.int("n"),
                                )
                            }
                        }
                })
        }
        return response
    }

    override fun close() {
        // close is idempotent, so repeated calls return at once.
        if (closed) return
        closed = true
        try {
            // Guest rides are not flushed or recovered on shutdown.
            if (recording && !profiles.guest) store.transaction {
                // The flush time is never earlier than the last checkpoint.
                recorder?.flush(maxOf(checkpoint, now()))
                Activities(store).recover()
            }
        } finally {
            // The finally block clears sessions and closes the disk even if the final flush or
            // recovery throws.
            sessions.clear(); profiles.discard(); profiles.disk.close()
        }
    }

    /**
     * token is the value request compares with the request's "session" field.
     */
    private data class Session(val app: App, val token: String)
}
