/*
 * Answers a rider's history requests and computes weekly totals. read validates the request JSON,
 * checks that the calling app may see the data, and sends it to one of four paths: a workout list,
 * one workout's detail, one part's markers, or a delete. Every list query fetches one row more
 * than it shows, and that extra row sets the "more" flag. Span totals come from spans, and header
 * and times turn the shared workout and span columns into JSON, with 0 when a value is missing.
 */
package nordic.core

import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Bounded history reads. All SQL: literals and ? only.
class History(private val db: Sql) {
    /**
     * Page sizes. ITEMS caps the workout list, PARTS caps the parts in a detail, and MARKERS caps
     * a markers page. PREVIEW caps the markers shown per part in a detail, and PREVIEW / 2 caps
     * the part labels joined into a list label.
     */
    private companion object {
        const val ITEMS = 20
        const val PARTS = 8
        const val PREVIEW = 6
        const val MARKERS = 64
        const val MAX_OFFSET = 50_400_000L
        const val DAY = 86_400_000L
        const val WEEK = 604_800_000L
    }

    /**
     * Picks the path by "op". Errors surface as Fault with Denied, NotFound, Invalid or
     * UnknownOperation. A missing offset means 0, and a given one must be an integer from 0 to
     * Int.MAX_VALUE.
     */
    fun read(app: App, rider: String, q: JSONObject): JSONObject {
        val offset = if (q.has("offset")) {
            integer(q, "offset", 0, Int.MAX_VALUE.toLong()).toInt()
        } else {
            0
        }
        return when (q.opt("op")) {
            "history" -> {
                val filter = if (q.has("appId")) {
                    text(q, "appId")
                } else {
                    null
                }
                // A non-system app may name only its own id. Without appId it still gets its own
                // parts, and a system app without appId gets the whole-workout list.
                if (!app.system && filter != null && filter != app.id) throw Fault("Denied")
                // system app with appId filters by that id; any other app sees only its own.
                history(rider, if (app.system) filter else app.id, offset)
            }
            "detail" -> detail(app, rider, text(q, "workout"), offset)
            "markers" -> {
                val workout = text(q, "workout")
                // part is required and must be at least 1, with no upper bound.
                val part = integer(q, "part", 1)
                val owner = db.one(
                    "SELECT app_id FROM workout_part WHERE workout_id=? AND rider_id=? AND part_no=?",
                    workout,
                    rider,
                    part,
                )
                if (owner == null) throw Fault("NotFound")
                // A part owned by another app gives the same NotFound as a missing one, so it
                // cannot be told apart from an absent part.
                if (!app.system && owner.str("app_id") != app.id) throw Fault("NotFound")
                markers(workout, part, offset, MARKERS)
            }
            "deleteWorkout" -> {
                if (!app.system) throw Fault("Denied")
                val removed = db.exec(
                    // Only ended workouts can be deleted.
                    "DELETE FROM workout WHERE workout_id=? AND rider_id=? AND state='ended'",
                    text(q, "workout"),
                    rider,
                )
                // An unknown id, another rider's workout and a workout not yet ended all delete 0
                // rows and give NotFound.
                if (removed != 1) throw Fault("NotFound")
                JSONObject()
            }

            else -> throw Fault("UnknownOperation")
        }
    }

    // Total for the local week (Monday start) containing utc.
    fun week(rider: String, utc: Long): JSONObject {
        // Local time uses the default zone's offset at that instant, including any daylight saving
        // in force then.
        val local = utc + TimeZone.getDefault().getOffset(utc)
        // Rounds local down to a multiple of WEEK after a shift of 259_200_000. For example, local
        // = WEEK - 259_200_000 gives a mod of 0, so monday = local, and local one DAY later gives
        // monday one DAY earlier than local. The result is midnight only if local is taken to be
        // midnight-aligned.
        val monday = local - (local + 259_200_000L).mod(WEEK)
        val totals = db.one(
            "SELECT COALESCE(SUM(active_ms), 0) AS active_ms, COUNT(*) AS rides " +
                "FROM workout WHERE rider_id=? AND state='ended' AND active_ms>0 " +
                "AND started_utc_ms>=? AND started_utc_ms<? " +
                // The week is decided by the start time shifted by its own offset; the
                // wider range above only narrows the scan.
                "AND started_utc_ms>=? - start_offset_minutes*60000 " +
                "AND started_utc_ms<? - start_offset_minutes*60000",
            rider,
            monday - MAX_OFFSET,
            monday + WEEK + MAX_OFFSET,
            monday,
            monday + WEEK,
        )!!
        // An aggregate without GROUP BY yields one row even when nothing matches, so the non-null
        // assertion holds. COALESCE turns the empty sum into 0, and the count is then 0.
        return JSONObject().put("activeMs", totals.long("active_ms")).put("rides", totals.long("rides"))
    }

    /**
     * With app null, each row is one ended workout whose label joins its first PREVIEW / 2 part
     * labels (3), or reads "Workout" if it has no parts. With an app id, each row is one of that
     * app's parts, and offset then counts parts, not workouts. Ties on start time are broken by
     * rowid, and then by part_no, so pages stay stable.
     */
    private fun history(rider: String, app: String?, offset: Int): JSONObject {
        val rows = if (app == null) {
            db.rows(
                "SELECT w.workout_id, started_utc_ms, start_offset_minutes, active_ms, " +
                    "recording_ms + paused_ms AS elapsed_ms, " +
                    "COALESCE((SELECT group_concat(label, ' · ') FROM (" +
                    "SELECT label FROM workout_part WHERE workout_id=w.workout_id " +
                    "ORDER BY part_no LIMIT " +
                    PREVIEW / 2 +
                    ")), 'Workout') AS label " +
                    "FROM workout w WHERE rider_id=? AND state='ended' " +
                    "ORDER BY started_utc_ms DESC, w.rowid DESC LIMIT ? OFFSET ?",
                rider,
                ITEMS + 1,
                offset,
            )
        } else {
            db.rows(
                "SELECT w.workout_id, started_utc_ms, start_offset_minutes, " +
                    "p.part_no, p.label, p.app_id " +
                    "FROM workout w CROSS JOIN workout_part p " +
                    "ON p.workout_id=w.workout_id AND p.rider_id=w.rider_id " +
                    "WHERE w.rider_id=? AND w.state='ended' AND p.app_id=? " +
                    "ORDER BY started_utc_ms DESC, w.rowid DESC, p.part_no DESC " +
                    "LIMIT ? OFFSET ?",
                rider,
                app,
                ITEMS + 1,
                offset,
            )
        }
        // One extra row tells whether more exist.
        val shown = rows.take(ITEMS)
        val spans = if (app == null) {
            emptyMap()
        } else {
            // Span totals are looked up once per distinct shown workout, never for the extra probe
            // row.
            shown
                .groupBy { it.str("workout_id") }
                .mapValues { (workout, parts) -> spans(workout, parts) }
        }
        val items = JSONArray()
        for (row in shown) {
            val span = if (app == null) {
                row
            } else {
                // groupBy guarantees that the workout key exists. A part with no span rows maps to
                // null here, and times then writes 0.
                spans.getValue(row.str("workout_id"))[row.long("part_no")]
            }
            // In the unfiltered list the row is its own span, because it already selects active_ms
            // and elapsed_ms.
            val item = header(row, span).put("label", row.str("label"))
            if (app != null) item.put("part", row.long("part_no")).put("appId", row.str("app_id"))
            items.put(item)
        }
        return JSONObject().put("items", items).put("more", rows.size > ITEMS)
    }

    /**
     * A non-system app must own at least one part of the workout, and it then sees only its own
     * parts. Each shown part adds one markers query.
     */
    private fun detail(app: App, rider: String, workout: String, offset: Int): JSONObject {
        val ride = db.one(
            "SELECT workout_id, started_utc_ms, start_offset_minutes, active_ms, demo, " +
                "recording_ms + paused_ms AS elapsed_ms, paused_ms, cadence_coverage_ms " +
                "FROM workout WHERE workout_id=? AND rider_id=?",
            workout,
            rider,
        )
        if (ride == null) throw Fault("NotFound")
        if (!app.system) {
            val own = db.one(
                "SELECT 1 FROM workout_part WHERE rider_id=? AND app_id=? AND workout_id=? LIMIT 1",
                rider,
                app.id,
                workout,
            )
            if (own == null) throw Fault("NotFound")
        }
        // The first extra placeholder binds 1 for a system app, which makes the OR true, so every
        // part is returned. It binds 0 for other apps, which keeps only rows with their app_id.
        val rows = db.rows(
            "SELECT part_no, app_id, app_title, label, outcome, input_mode, result_schema, result_body " +
                "FROM workout_part WHERE workout_id=? AND rider_id=? AND (? OR app_id=?) " +
                "ORDER BY part_no LIMIT ? OFFSET ?",
            workout,
            rider,
            if (app.system) 1 else 0,
            app.id,
            PARTS + 1,
            offset,
        )
        val parts = rows.take(PARTS)
        val spans = spans(workout, parts) // spans without a part_no are under the null key
        val items = JSONArray()
        for (part in parts) {
            val partNumber = part.long("part_no")
            // Detail shows up to PREVIEW markers from the start. Later ones are paged through the
            // "markers" op.
            val preview = markers(workout, partNumber, 0, PREVIEW)
            val item = JSONObject()
                .put("part", partNumber)
                .put("appId", part.str("app_id"))
                .put("title", part.str("app_title"))
                .put("label", part.str("label"))
                .put("outcome", part.str("outcome"))
                .put("inputMode", part.str("input_mode"))
                .put("markers", preview.getJSONArray("items"))
                .put("moreMarkers", preview.getBoolean("more"))
            times(item, spans[partNumber])
            // The stored body is decoded only for schema 1, and it is attached only when it holds
            // a "metrics" array.
            if (part["result_schema"] == 1L) {
                try {
                    val result = JSONObject(part.bytes("result_body").toString(Charsets.UTF_8))
                    if (result.optJSONArray("metrics") != null) item.put("result", result)
                } catch (e: JSONException) {
                    // malformed stored result omits only itself
                }
            }
            items.put(item)
        }
        // Workout-level active and elapsed times come from the workout row itself. betweenMs sums
        // the spans whose part_no is NULL, or is 0 when there are none.
        return header(ride)
            .put("pausedMs", ride.long("paused_ms"))
            .put("demo", ride.int("demo") == 1)
            .put("coverageMs", ride.long("cadence_coverage_ms"))
            .put("betweenMs", spans[null]?.long("active_ms") ?: 0L)
            .put("parts", items)
            .put("more", rows.size > PARTS)
    }

    // Span totals for one workout in one bounded query: the requested parts plus
    // between spans, by part_no; a NULL part_no has the key null.
    private fun spans(workout: String, parts: List<Row>): Map<Long?, Row> {
        // The IN list has one placeholder per requested part, for example "?, ?" for parts 1 and
        // 2. An empty list becomes IN (NULL), which matches nothing, so only between spans are
        // summed.
        val ids = parts.map { it.long("part_no") }
        val marks = ids.joinToString { "?" }.ifEmpty { "NULL" }
        return db.rows(
            "SELECT part_no, SUM(active_ms) AS active_ms, SUM(elapsed_ms) AS elapsed_ms " +
                "FROM workout_span WHERE workout_id=? AND (kind='between' OR part_no IN " +
                "($marks)) GROUP BY part_no",
            workout,
            *ids.toTypedArray(),
        ).associateBy { it["part_no"] as Long? } // NULL part_no → null key
    }

    // One part's markers in ascending marker_no. limit probes one extra so more is exact.
    private fun markers(workout: String, part: Long, offset: Int, limit: Int): JSONObject {
        // Fetches limit + 1 rows. For example, with limit 6 and 7 rows found, 6 are shown and more
        // is true.
        val rows = db.rows(
            "SELECT marker_no, label, elapsed_at_ms, duration_ms FROM activity_marker " +
                "WHERE workout_id=? AND part_no=? ORDER BY marker_no LIMIT ? OFFSET ?",
            workout,
            part,
            limit + 1,
            offset,
        )
        val items = JSONArray()
        for (marker in rows.take(limit)) {
            val item = JSONObject()
                .put("marker", marker.long("marker_no"))
                .put("label", marker.str("label"))
                .put("elapsedMs", marker.long("elapsed_at_ms"))
            // durationMs is left out when the stored duration is NULL.
            marker["duration_ms"]?.let { item.put("durationMs", it) }
            items.put(item)
        }
        return JSONObject().put("items", items).put("more", rows.size > limit)
    }

    /**
     * spans defaults to row, which is right only when row carries active_ms and elapsed_ms. The
     * filtered list passes a separate span row, which may be null.
     */
    private fun header(row: Row, spans: Row? = row): JSONObject = JSONObject()
        .put("workout", row.str("workout_id"))
        .put("startUtcMs", row.long("started_utc_ms"))
        .put("offsetMinutes", row.int("start_offset_minutes"))
        .also { times(it, spans) }

    /**
     * A null span writes 0 for both times, never an absent key.
     */
    private fun times(obj: JSONObject, span: Row?) {
        obj.put("activeMs", span?.long("active_ms") ?: 0L)
        obj.put("elapsedMs", span?.long("elapsed_ms") ?: 0L)
    }

    /**
     * Accepts only a JSON string that is non-blank and free of NUL. Numbers and other types are
     * not converted and give Invalid.
     */
    private fun text(obj: JSONObject, key: String): String {
        val value = obj.opt(key) as? String
        if (value.isNullOrBlank() || '\u0000' in value) throw Fault("Invalid")
        return value
    }

    /**
     * Only Int or Long values pass, so 1.0 and "1" give Invalid. Both bounds are inclusive.
     */
    private fun integer(obj: JSONObject, key: String, min: Long, max: Long = Long.MAX_VALUE): Long {
        val value = obj.opt(key)
        if (value !is Int && value !is Long) throw Fault("Invalid")
        val long = (value as Number).toLong()
        if (min > long || long > max) throw Fault("Invalid")
        return long
    }
}
