/*
 * Keeps at most one open workout, found through open_slot=1, and moves it through recording,
 * paused, interrupted and ended states under optimistic revision checks; it also stores per-app
 * progress for each rider. apply dispatches a JSON request by its "op" field, and most operations
 * first resolve the open workout through target, which checks the rider, the workout id and the
 * revision. Each attribution change appends a numbered boundary row that records elapsed and
 * active time, so the timeline can be rebuilt from these rows. Only workout-level transitions and
 * recover bump the revision; part commands leave it unchanged. Small JSONObject helpers validate
 * every input field and throw Fault("Invalid").
 */
package nordic.core

import java.nio.charset.CharacterCodingException
import java.util.TimeZone
import org.json.JSONObject

class Activities(private val db: Sql) {

    /**
     * Any op other than the listed strings, including a missing or non-string op, throws
     * UnknownOperation. "commit" needs at least one of progress or finish. finish is passed to
     * partCommand as the part fields, while q still supplies op, workout and revision, so the
     * "commit" branch runs there.
     */
    fun apply(app: App, rider: String, q: JSONObject, utc: Long, demo: Boolean = false): JSONObject =
        when (q.opt("op")) {
            "begin" -> begin(app, rider, utc, demo)
            "pause" -> transition(target(rider, q), "pause", utc)
            "resume" -> transition(target(rider, q), "resume", utc)
            "beginPart" -> beginPart(target(rider, q), app, q)
            "suspendPart" -> partCommand(app, rider, q)
            "resumePart" -> partCommand(app, rider, q)
            "mark" -> partCommand(app, rider, q)
            "end" -> transition(target(rider, q), "end", utc)
            "commit" -> {
                val progress = q.optionalObject("progress")
                val finish = q.optionalObject("finish")
                if (progress == null && finish == null) invalid()
                // finish runs before progress, so a failing finish throws before any progress is
                // written. With progress only, the reply starts empty.
                val reply = finish?.let { partCommand(app, rider, q, it) } ?: JSONObject()
                if (progress != null) reply.put("progressRevision", saveProgress(app, rider, progress, utc))
                reply
            }
            else -> throw Fault("UnknownOperation")
        }

    // Open workout together with its most recent boundary, if any.
    private fun current(): Row? = db.one(
        """
        SELECT w.*, w.recording_ms + w.paused_ms AS elapsed_ms, b.boundary_no, b.part_no AS attributed
        FROM workout w LEFT JOIN workout_boundary b ON b.workout_id=w.workout_id
        WHERE w.open_slot=1 ORDER BY b.boundary_no DESC LIMIT 1
    """,
    )

    /**
     * partCommand passes the workout id it has already read, so the field is parsed once. Checks
     * run in a fixed order: no open workout gives NoWorkout, another rider gives ProfileChanged,
     * and a stale id or revision gives Conflict.
     */
    private fun target(rider: String, q: JSONObject, id: String = q.text("workout", 96)): Row {
        val rev = q.integer("revision")
        val row = current() ?: throw Fault("NoWorkout")
        if (row.str("rider_id") != rider) throw Fault("ProfileChanged")
        if (row.str("workout_id") != id || row.long("revision") != rev) throw Fault("Conflict")
        return row
    }

    private fun boundary(row: Row, kind: String, part: Long? = null) {
        // The row comes from current(), so boundary_no is the latest boundary number, or null when
        // there is none. For example, latest 3 inserts 4, and no boundary inserts 0.
        val next = (row["boundary_no"] as Long? ?: -1L) + 1L
        db.exec(
            "INSERT INTO workout_boundary\n            (workout_id,boundary_no,kind,part_no,elapsed_at_ms,active_at_ms) VALUES (?,?,?,?,?,?)",
            row.str("workout_id"),
            next,
            kind,
            part,
            row.long("elapsed_ms"),
            row.long("active_ms"),
        )
    }

    private fun begin(app: App, rider: String, utc: Long, demo: Boolean): JSONObject {
        if (current() != null) throw Fault("Busy")
        val id = newId()
        // getOffset returns milliseconds, so dividing gives minutes; for example 3,600,000 ms
        // becomes 60.
        val offset = TimeZone.getDefault().getOffset(utc) / 60_000
        db.exec(
            "INSERT INTO workout(workout_id,rider_id,origin_app_id,started_utc_ms,start_offset_minutes,\n            state,open_slot,revision,calculation_version,demo) VALUES (?,?,?,?,?,'recording',1,1,1,?)",
            id,
            rider,
            app.id,
            utc,
            offset,
            if (demo) 1 else 0,
        )
        // current() is re-read so the first "between" boundary sees the new row, with boundary_no
        // null giving 0 and the new row's times.
        boundary(current()!!, "between")
        return JSONObject().put("workout", id).put("revision", 1)
    }

    /**
     * Pause is allowed only from recording. Resume is allowed from paused or interrupted and opens
     * a "between" boundary. End is allowed from any state, adds no boundary and marks open parts
     * interrupted. Each transition raises the revision by one.
     */
    private fun transition(row: Row, op: String, utc: Long): JSONObject {
        val id = row.str("workout_id")
        val state = row.str("state")
        val newState = when (op) {
            "pause" -> {
                if (state != "recording") throw Fault("InvalidState"); boundary(row, "paused"); "paused"
            }
            "resume" -> {
                if (state != "paused" && state != "interrupted") throw Fault("InvalidState"); boundary(row, "between"); "recording"
            }
            "end" -> { interruptPart(id); "ended" }
            else -> throw Fault("UnknownOperation")
        }
        val revision = row.long("revision") + 1L
        // Ending sets open_slot to null, so current() no longer finds this workout and begin can
        // start a new one.
        db.exec(
            "UPDATE workout SET state=?, revision=?, open_slot=?, ended_utc_ms=? WHERE workout_id=?",
            newState,
            revision,
            if (newState == "ended") null else 1,
            if (newState == "ended") utc else null,
            id,
        )
        return JSONObject().put("workout", id).put("revision", revision)
    }

    /**
     * Does nothing unless the open workout is recording and its latest boundary is attributed to a
     * part; it then closes that attribution with a "between" boundary.
     */
    fun suspendPart() {
        val row = current() ?: return
        if (row.str("state") != "recording" || row["attributed"] == null) return
        boundary(row, "between")
    }

    fun recover() {
        // suspendPart runs first because it only acts while the state is still 'recording'. The
        // revision bump makes clients holding the old revision get Conflict.
        suspendPart()
        db.exec(
            "UPDATE workout SET state='interrupted', revision=revision+1\n            WHERE open_slot=1 AND state IN ('recording','paused')",
        )
    }

    private fun interruptPart(id: String): Int = db.exec(
        "UPDATE workout_part SET outcome='interrupted' WHERE workout_id=? AND outcome='open'",
        id,
    )

    private fun partReply(row: Row, part: Long): JSONObject =
        JSONObject().put("workout", row.str("workout_id")).put("revision", row.long("revision")).put("part", part)

    /**
     * Parts are numbered from 1 as the latest part_no plus one. An open latest part gives Busy
     * unless replace is true, in which case it is marked interrupted first. The new part takes
     * attribution through an "activity" boundary.
     */
    private fun beginPart(row: Row, app: App, q: JSONObject): JSONObject {
        if (row.str("state") != "recording") throw Fault("InvalidState")
        val id = row.str("workout_id")
        val label = q.text("label")
        val key = if (q.has("activityKey")) q.text("activityKey", 128) else null
        val mode = q.inputMode()
        // replace must be a boolean when present; any other type throws Invalid.
        val replace = if (q.has("replace")) q.opt("replace") as? Boolean ?: invalid() else false
        val active = db.one(
            "SELECT part_no,outcome FROM workout_part WHERE workout_id=? ORDER BY part_no DESC LIMIT 1",
            id,
        )
        if (active?.str("outcome") == "open") {
            if (!replace) throw Fault("Busy")
            interruptPart(id)
        }
        val part = (active?.long("part_no") ?: 0L) + 1L
        db.exec(
            "INSERT INTO workout_part(workout_id,part_no,rider_id,app_id,app_build,\n            activity_key,input_mode,app_title,label,outcome) VALUES (?,?,?,?,?,?,?,?,?,'open')",
            id,
            part,
            row.str("rider_id"),
            app.id,
            app.build,
            key,
            mode,
            app.title,
            label,
        )
        boundary(row, "activity", part)
        return partReply(row, part)
    }

    // request carries op, workout and revision; q carries the part fields.
    private fun partCommand(app: App, rider: String, request: JSONObject, q: JSONObject = request): JSONObject {
        val id = request.text("workout", 96)
        val part = q.integer("part", max = Int.MAX_VALUE.toLong())
        val assigned = db.one(
            "SELECT app_id,outcome,input_mode FROM workout_part\n            WHERE workout_id=? AND part_no=? AND rider_id=?",
            id,
            part,
            rider,
        ) ?: throw Fault("PartClosed")
        if (assigned.str("app_id") != app.id) throw Fault("Denied")
        if (assigned.str("outcome") != "open") throw Fault("PartClosed")
        val row = target(rider, request, id)
        if (row.str("state") != "recording") throw Fault("InvalidState")
        val reply = partReply(row, part)
        val oldMode = assigned.str("input_mode")
        val newMode = if (q.has("inputMode")) combine(oldMode, q.inputMode()) else oldMode
        when (request.opt("op")) {
            "suspendPart" -> {
                // attributed holds the part number from the latest boundary, so suspend and mark
                // need this part to be the one currently attributed.
                if (row["attributed"] != part) throw Fault("InvalidState")
                boundary(row, "between")
            }
            "resumePart" -> {
                // Resume needs the latest boundary to carry no part, for example after a suspend
                // or a commit.
                if (row["attributed"] != null) throw Fault("InvalidState")
                boundary(row, "activity", part)
            }
            "mark" -> {
                if (row["attributed"] != part) throw Fault("InvalidState")
                val label = q.text("label")
                val duration = if (q.has("durationMs")) q.integer("durationMs", min = 0L) else null
                // Markers are numbered from 1 within each part; for example, existing markers 1
                // and 2 give 3.
                val marker = db.one(
                    "SELECT COALESCE(MAX(marker_no),0)+1 AS next FROM activity_marker\n                    WHERE workout_id=? AND part_no=?",
                    id,
                    part,
                )!!.long("next")
                // The elapsed time is read from the snapshot taken by current() and is also echoed
                // to the caller.
                val elapsed = row.long("elapsed_ms")
                db.exec(
                    "INSERT INTO activity_marker(workout_id,part_no,marker_no,elapsed_at_ms,label,duration_ms)\n                    VALUES (?,?,?,?,?,?)",
                    id,
                    part,
                    marker,
                    elapsed,
                    label,
                    duration,
                )
                reply.put("marker", marker).put("elapsedMs", elapsed)
            }
            "commit" -> {
                if (row["attributed"] != part) throw Fault("InvalidState")
                val outcome = q.opt("outcome")
                // Only "completed" or "retired" can close a part through commit.
                if (outcome != "completed" && outcome != "retired") invalid()
                // result_schema is 1 when a result is stored and null when none is given.
                val result = q.optionalObject("result")?.resultBytes()
                db.exec(
                    "UPDATE workout_part SET input_mode=?, outcome=?, result_schema=?, result_body=?\n                    WHERE workout_id=? AND part_no=?",
                    newMode,
                    outcome,
                    if (result == null) null else 1,
                    result,
                    id,
                    part,
                )
                boundary(row, "between")
                return reply
            }
            else -> throw Fault("UnknownOperation")
        }
        if (oldMode != newMode) db.exec(
            "UPDATE workout_part SET input_mode=? WHERE workout_id=? AND part_no=?",
            newMode,
            id,
            part,
        )
        return reply
    }

    /**
     * Only the four listed strings are accepted; a missing or non-string value throws Invalid.
     */
    private fun JSONObject.inputMode(): String = when (opt("inputMode")) {
        "simulated", "bike", "none", "mixed" -> getString("inputMode")
        else -> invalid()
    }

    /**
     * "none" never overrides another mode, and any two differing real modes become "mixed". For
     * example, none then bike gives bike, bike then none gives bike, and bike then simulated gives
     * mixed.
     */
    private fun combine(old: String, next: String): String = when {
        old == "none" -> next
        next == "none" || next == old -> old
        else -> "mixed"
    }

    /**
     * The object must hold exactly one key, a non-empty "metrics" array. Each metric must have
     * exactly three keys, and since label, unit and value are all required, those are the only
     * keys allowed. count and ms values must be at least 0, and rank values at least 1. The
     * serialized JSON is capped at 2,048 UTF-8 bytes.
     */
    private fun JSONObject.resultBytes(): ByteArray {
        val metrics = optJSONArray("metrics") ?: invalid()
        if (length() != 1 || metrics.length() == 0) invalid()
        for (index in 0 until metrics.length()) {
            val metric = metrics.optJSONObject(index) ?: invalid()
            if (metric.length() != 3) invalid()
            metric.text("label")
            when (metric.opt("unit")) {
                "count", "ms" -> metric.integer("value", min = 0L)
                "rank" -> metric.integer("value")
                else -> invalid()
            }
        }
        return toString().utf8(2_048)
    }

    /**
     * A missing row is reported as {"missing":true}. A stored body that is not valid UTF-8 gives
     * Unavailable instead of Invalid.
     */
    fun progress(app: App, rider: String): JSONObject {
        val row = db.one("SELECT * FROM progress WHERE rider_id=? AND app_id=?", rider, app.id)
            ?: return JSONObject().put("missing", true)
        val body = try { row.bytes("body").decodeToString(throwOnInvalidSequence = true) } catch (_: CharacterCodingException) {
            throw Fault("Unavailable")
        }
        return JSONObject()
            .put("schema", row.int("schema_version"))
            .put("revision", row.long("revision"))
            .put("body", body)
            .put("homeSummary", row["home_summary"])
    }

    /**
     * The expected revision must equal the stored one, with 0 standing for no row. An insert
     * starts at revision 1; for example, stored 4 with expected 4 writes 5. The cap on expected
     * keeps expected + 1 from overflowing. The body is limited to 32 KiB of UTF-8.
     */
    private fun saveProgress(app: App, rider: String, q: JSONObject, utc: Long): Long {
        val schema = q.integer("schema", max = Int.MAX_VALUE.toLong())
        val expected = q.integer("expected", 0L, Long.MAX_VALUE - 1L)
        val body = (q.opt("body") as? String ?: invalid()).utf8(32 * 1_024)
        val summary = if (q.has("homeSummary")) q.text("homeSummary") else null
        val row = db.one("SELECT revision FROM progress WHERE rider_id=? AND app_id=?", rider, app.id)
        if ((row?.long("revision") ?: 0L) != expected) throw Fault("Conflict")
        if (row == null) db.exec(
            "INSERT INTO progress(rider_id,app_id,schema_version,revision,body,home_summary,updated_utc_ms)\n                VALUES (?,?,?,1,?,?,?)",
            rider,
            app.id,
            schema,
            body,
            summary,
            utc,
        ) else db.exec(
            "UPDATE progress SET schema_version=?, revision=?, body=?, home_summary=?, updated_utc_ms=?\n                WHERE rider_id=? AND app_id=?",
            schema,
            expected + 1L,
            body,
            summary,
            utc,
            rider,
            app.id,
        )
        return expected + 1L
    }

    private fun invalid(): Nothing = throw Fault("Invalid")

    /**
     * An absent key gives null. A key that is present but not an object, JSON null included,
     * throws Invalid.
     */
    private fun JSONObject.optionalObject(key: String): JSONObject? =
        if (has(key)) optJSONObject(key) ?: invalid() else null

    /**
     * Only integral JSON numbers are accepted; doubles and numeric strings are rejected. The
     * default minimum is 1.
     */
    private fun JSONObject.integer(key: String, min: Long = 1L, max: Long = Long.MAX_VALUE): Long {
        val value = when (val raw = opt(key)) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> invalid()
        }
        if (value !in min..max) invalid()
        return value
    }

    /**
     * The limit counts code points, not chars. Calling utf8 with four bytes per code point rejects
     * malformed surrogates, and its result is discarded.
     */
    private fun JSONObject.text(key: String, limit: Int = 80): String {
        val value = opt(key) as? String ?: invalid()
        if (value.isBlank() || value.any { it.isISOControl() }) invalid()
        if (value.codePointCount(0, value.length) > limit) invalid()
        value.utf8(limit * 4)
        return value
    }

    /**
     * With throwOnInvalidSequence set, unpaired surrogates throw instead of being replaced, and
     * that error is reported as Invalid.
     */
    private fun String.utf8(limit: Int): ByteArray {
        val bytes = try {
            encodeToByteArray(throwOnInvalidSequence = true)
        } catch (_: CharacterCodingException) {
            invalid()
        }
        if (bytes.size > limit) invalid()
        return bytes
    }
}
