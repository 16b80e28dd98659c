/*
 * Records one workout ride in three steps. attach loads the stored totals and resumes each
 * stream's last sequence number. accept drops stale or repeated samples, integrates active time,
 * coverage and work between consecutive samples, and groups them into continuous batches. flush
 * writes those batches, shifts boundaries for late active time and commits the totals. attach must
 * run before any other call, because ride, sequences, batches and corrections are state shared by
 * all of them.
 */
package nordic.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONException
import org.json.JSONObject

class Recorder(private val db: Sql) {

    /**
     * Set only by attach, so accept, live and flush before attach throw on access.
     */
    private lateinit var ride: Ride
    /**
     * Last accepted sequence per (source, epoch), so a missing key behaves as -1 and sequence 0 is
     * accepted first.
     */
    private val sequences = mutableMapOf<Pair<String, String>, Long>()
    /**
     * Pending batches, each a run of consecutive frames from one stream, emptied by flush.
     */
    private val batches = mutableListOf<MutableList<Frame>>()
    /**
     * Elapsed-time spans of active time found inside already-flushed data, replayed against
     * boundaries at the next flush.
     */
    private val corrections = mutableListOf<Interval>()

    private data class Interval(val start: Long, val end: Long)

    /**
     * twiceWork sums (wattsA + wattsB) * deltaMs, twice the trapezoid area in W·ms, which is
     * millijoules; flush halves it, e.g. 100 W then 200 W over 1000 ms adds 300000, giving 150000
     * mJ.
     */
    private data class Ride(
        val id: String,
        val recording: Boolean,
        val attachedAt: Long,
        val initialElapsed: Long,
        val initialPaused: Long,
        var active: Long,
        var cadenceCoverage: Long,
        var powerCoverage: Long,
        var twiceWork: Long,
        var nextBatch: Long,
        var flushedAt: Long = attachedAt,
        var lastRealAt: Long = attachedAt,
        var anchor: Frame? = null,
    ) {
        // paused only grows while attached in the paused state, e.g. initialPaused 5000, attached
        // at 1000, now 4000 gives 8000.
        fun elapsed(now: Long) = initialElapsed + (now - attachedAt)
        fun paused(now: Long) = initialPaused + if (recording) 0L else now - attachedAt
    }

    // Duplicate the whole recording state
    fun copy(): Recorder = Recorder(db).also { twin ->
        if (::ride.isInitialized) twin.ride = ride.copy()
        // The inner batch lists are duplicated so appends on one recorder do not reach the other's
        // batches.
        twin.sequences.putAll(sequences)
        twin.batches.addAll(batches.map { it.toMutableList() })
        twin.corrections.addAll(corrections)
    }

    fun attach(workout: String, now: Long) {
        // Fails if the workout is missing or not in the recording or paused state.
        val row = checkNotNull(db.one("SELECT * FROM workout WHERE workout_id=?", workout))
        val state = row.str("state")
        check(state == "recording" || state == "paused")
        val paused = row.long("paused_ms")
        // initialElapsed adds paused time back because elapsed counts both; flush subtracts it
        // again. Stored work is halved, so it is doubled here, and null counts as 0. nextBatch is
        // 0 when no batch exists.
        ride = Ride(
            id = workout,
            recording = state == "recording",
            attachedAt = now,
            initialElapsed = row.long("recording_ms") + paused,
            initialPaused = paused,
            active = row.long("active_ms"),
            cadenceCoverage = row.long("cadence_coverage_ms"),
            powerCoverage = row.long("power_coverage_ms"),
            twiceWork = ((row["work_millijoules"] as Long?) ?: 0L) * 2,
            nextBatch = db.one(
                "SELECT COALESCE(MAX(batch_no), -1)+1 AS n FROM observation_batch WHERE workout_id=?",
                workout,
            )!!.long("n"),
        )
        // Buffers from an earlier attach are dropped so they are never flushed under this workout.
        batches.clear()
        corrections.clear()
        sequences.clear()
        // Resume sequences from the batches already stored
        db.rows("""
            SELECT source_id, stream_epoch, MAX(first_sequence + (sample_count - 1)) AS last_seq
            FROM observation_batch WHERE workout_id=? AND encoding=1 GROUP BY source_id, stream_epoch
        """.trimIndent(), workout).forEach { sequences[it.str("source_id") to it.str("stream_epoch")] = it.long("last_seq") }
    }

    // Buffers the frame; nothing is written until flush().
    fun accept(frame: Frame) {
        // Frames are ignored while paused, and frames older than the last real frame are ignored.
        if (!ride.recording || frame.timeMs < ride.lastRealAt) return
        if (frame.simulated) {
            // A simulated frame breaks the chain: no integration across it
            ride.anchor = null
            return
        }

        val key = frame.source to frame.epoch
        // A repeated or replayed sequence on the same stream is dropped.
        if (frame.sequence <= (sequences[key] ?: -1L)) return
        sequences[key] = frame.sequence
        ride.lastRealAt = frame.timeMs
        // The clamped frame is used for batching, integration and the anchor, so later code sees
        // only encodable values.
        val safe = encodable(frame)

        // Integrate only against the directly preceding frame of the same stream
        val previous = ride.anchor
        // A skipped sequence number or a change of stream breaks continuity, so that step is not
        // integrated and a new batch starts.
        val continuous = previous != null &&
            safe.source == previous.source &&
            safe.epoch == previous.epoch &&
            safe.sequence == previous.sequence + 1
        if (previous != null && continuous) integrate(previous, safe)

        // A batch is one continuous run of at most 256 frames within a u16
        // time span; a gap starts a new batch.
        val open = batches.lastOrNull()
        // The head-offset limit matches the u16 time field, e.g. head at 1000 and frame at 66536
        // gives 65536, so a new batch opens.
        if (continuous && open != null && open.size < 256 &&
            safe.timeMs - open.first().timeMs <= 0xFFFF
        ) {
            open.add(safe)
        } else {
            batches.add(mutableListOf(safe))
        }
        // The anchor advances even without continuity, so the next frame can chain from this one.
        ride.anchor = safe
    }

    private fun integrate(a: Frame, b: Frame) {
        val delta = b.timeMs - a.timeMs
        // Zero, backward or gaps over two seconds add nothing, but the anchor still moves forward.
        if (delta !in 1..2000) return // only short forward steps are integrated
        val bothValid = a.valid and b.valid
        // Bit 1 is cadence validity and bit 2 is power, and both frames must carry the bit.
        if (bothValid and 1 != 0 && a.cadenceHalf != null && b.cadenceHalf != null) {
            ride.cadenceCoverage += delta
            // Active time needs positive cadence at both ends of the step.
            if (a.cadenceHalf > 0 && b.cadenceHalf > 0) {
                ride.active += delta
                // Active time inside an already-flushed span is applied as a
                // boundary correction at the next flush.
                if (a.timeMs < ride.flushedAt)
                    // The span is stored in elapsed time, the coordinate the boundary rows use.
                    corrections.add(Interval(ride.elapsed(a.timeMs), ride.elapsed(b.timeMs)))
            }
        }
        if (bothValid and 2 != 0 && a.watts != null && b.watts != null &&
            a.watts >= 0 && b.watts >= 0
        ) {
            ride.powerCoverage += delta
            ride.twiceWork += (a.watts + b.watts) * delta
        }
    }

    /**
     * These values include buffered integration not yet flushed.
     */
    @Throws(JSONException::class)
    fun live(now: Long): JSONObject = JSONObject()
        .put("elapsedMs", ride.elapsed(now))
        .put("pausedMs", ride.paused(now))
        .put("activeMs", ride.active)
        .put("coverageMs", ride.cadenceCoverage)

    fun flush(now: Long) {
        // Time must not run backwards relative to the last flush or the last real frame.
        check(now >= ride.flushedAt && now >= ride.lastRealAt)
        // A local counter is used because ride.nextBatch and the buffers change only after the
        // workout update matched exactly one row.
        var nextBatch = ride.nextBatch
        for (batch in batches) {
            val first = batch.first()
            db.exec("""
                INSERT INTO observation_batch(workout_id,batch_no,source_id,stream_epoch,
                    first_sequence,elapsed_at_ms,encoding,sample_count,samples)
                VALUES (?,?,?,?,?,?,1,?,?)
            """.trimIndent(), ride.id, nextBatch++, first.source, first.epoch, first.sequence,
                ride.elapsed(first.timeMs), batch.size, encode(batch))
        }
        // Shift the boundaries after each corrected span by the active time it gained
        corrections.forEach { iv ->
            db.exec("""
                UPDATE workout_boundary SET active_at_ms = active_at_ms + (MIN(elapsed_at_ms, ?) - ?)
                WHERE workout_id=? AND elapsed_at_ms > ?""".trimIndent(), iv.end, iv.start, ride.id, iv.start)
        }
        // Paused time is computed once, so recording_ms and paused_ms use the same moment.
        val paused = ride.paused(now)
        // The state condition makes the update match only if the workout is still in the state
        // seen at attach; otherwise the check below throws.
        val committed = db.exec("""
            UPDATE workout SET recording_ms=?, paused_ms=?, active_ms=?, cadence_coverage_ms=?,
                power_coverage_ms=?, work_millijoules=? WHERE workout_id=? AND state=?""".trimIndent(),
            ride.elapsed(now) - paused, paused, ride.active, ride.cadenceCoverage,
            ride.powerCoverage,
            if (ride.powerCoverage == 0L) null else ride.twiceWork / 2,
            ride.id, if (ride.recording) "recording" else "paused")
        check(committed == 1)
        ride.nextBatch = nextBatch
        // Later active time found before this point becomes a correction.
        ride.flushedAt = now
        batches.clear()
        corrections.clear()
    }

    // Out-of-range metrics are zeroed and their validity bit cleared, so every
    // frame fits the wire encoding.
    private fun encodable(f: Frame): Frame {
        var valid = f.valid
        // An out-of-range value becomes 0 with its validity bit cleared, while null stays null.
        fun keep(value: Int?, bit: Int, range: IntRange): Int? {
            if (value == null) return null
            if (value in range) return value
            valid = valid and bit.inv()
            return 0 // cleared by the bit above
        }
        // Cadence and speed are u16 and watts and resistance are s16, e.g. 40000 W becomes 0 and
        // bit 2 is cleared.
        val cadence = keep(f.cadenceHalf, 1, 0..0xFFFF)
        val watts = keep(f.watts, 2, -0x8000..0x7FFF)
        val speed = keep(f.speedCenti, 4, 0..0xFFFF)
        val resistance = keep(f.resistance, 8, -0x8000..0x7FFF)
        var distance = f.distanceM
        if (distance != null && distance !in 0..0xFFFFFFFFL) {
            valid = valid and 0x10.inv()
            distance = 0
        }
        // When nothing changed, the same instance is returned.
        if (cadence == f.cadenceHalf && watts == f.watts && speed == f.speedCenti &&
            resistance == f.resistance && distance == f.distanceM
        ) return f
        return f.copy(cadenceHalf = cadence, watts = watts, speedCenti = speed,
            resistance = resistance, distanceM = distance, valid = valid)
    }

    // 16-byte little-endian records; time is a u16 offset from the batch head.
    private fun encode(batch: List<Frame>): ByteArray {
        // Each record is 2 bytes of time, 1 presence byte, 1 validity byte, four 2-byte metrics
        // and 4 bytes of distance, for 16 bytes.
        val out = ByteBuffer.allocate(batch.size * 16).order(ByteOrder.LITTLE_ENDIAN)
        batch.forEach { f ->
            val present = (if (f.cadenceHalf != null) 1 else 0) or
                (if (f.watts != null) 2 else 0) or
                (if (f.speedCenti != null) 4 else 0) or
                (if (f.resistance != null) 8 else 0) or
                (if (f.distanceM != null) 0x10 else 0)
            // The offset is at most 0xFFFF by the batching rule, and toShort keeps the low 16
            // bits, so 40000 is stored as the bit pattern of -25536.
            out.putShort(((f.timeMs - batch.first().timeMs).toInt()).toShort())
            out.put(present.toByte())
            // a bit is valid only when present
            out.put((present and f.valid).toByte())
            out.putShort((f.cadenceHalf ?: 0).toShort())
            out.putShort((f.watts ?: 0).toShort())
            out.putShort((f.speedCenti ?: 0).toShort())
            out.putShort((f.resistance ?: 0).toShort())
            // Distance up to 0xFFFFFFFF keeps its low 32 bits through toInt.
            out.putInt((f.distanceM ?: 0L).toInt())
        }
        return out.array()
    }
}
