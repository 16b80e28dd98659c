/*
 * Builds an in-memory database holding one rider and a workout begun through Activities as home at
 * time 0. A Recorder is attached to that workout at 0. Each test feeds Frames to accept and calls
 * flush with a time. It then reads the workout totals, the observation_batch rows, or the
 * workout_boundary rows. The frame helper changes only sequence, time, cadence, watts and source,
 * and keeps the other fields fixed.
 */
package nordic.core

import com.elteren.nordic.shell.AndroidSql
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The recorder's integration, batching, encoding and corrections, on the platform database. */
@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    /**
     * In memory, so each test instance starts from an empty database with the schema.
     */
    private val db = AndroidSql(RuntimeEnvironment.getApplication(), memory = true)
    private val home = App("nordic.home", "Free Ride", "com.elteren.nordic.shell", 1, ByteArray(32), Catalog.supportedCapabilities, true)
    private val workout: String
    private val recorder = Recorder(db)

    /**
     * The order is required: the rider row must exist before begin, and the workout id must exist
     * before attach.
     */
    init {
        db.exec("INSERT INTO rider VALUES('r','Ann','metric',NULL,0)")
        workout = Activities(db).apply(home, "r", JSONObject().put("op", "begin"), 0).getString("workout")
        recorder.attach(workout, 0)
    }

    @After fun close() = db.close()

    private fun frame(sequence: Long, time: Long, cadence: Int? = 100, watts: Int? = 100, source: String = "bike") =
        Frame(source, "e1", sequence, time, cadence, watts, 2000, 5, 10)

    private fun totals() = db.one("SELECT * FROM workout")!!

    /**
     * Only the steps 0→1000 and 1000→2000 count as active, which gives 2000 ms. Work uses the
     * later frame's watts for each step: 200 W for 1 s, twice, is 400,000 mJ. The step to frame 4
     * spans 3000 ms, which is too long. Frame 5 is missing, so the step to frame 6 is skipped. The
     * 500 ms step 6→7 adds coverage only, because cadence 0 comes from the later frame.
     * recording_ms is the flush time minus the attach time.
     */
    @Test fun onlyShortContinuousStepsAreIntegrated() {
        recorder.accept(frame(1, 0, watts = 100))
        recorder.accept(frame(2, 1000, watts = 200))
        recorder.accept(frame(3, 2000, watts = 200))
        recorder.accept(frame(4, 5000))              // a gap over two seconds
        recorder.accept(frame(6, 5500))              // a skipped sequence number
        recorder.accept(frame(7, 6000, cadence = 0)) // no pedalling: coverage, no active time
        recorder.accept(frame(7, 6500))              // a repeat is dropped
        recorder.accept(frame(1, 6600, source = "other"))
        recorder.flush(7000)
        val row = totals()
        assertEquals(listOf(2000L, 2500L, 2500L, 400_000L, 7000L),
            listOf("active_ms", "cadence_coverage_ms", "power_coverage_ms", "work_millijoules", "recording_ms").map(row::long))
        // Each break opens a batch: 1-4, 6-7 and the other stream.
        assertEquals(listOf(4L, 2L, 1L), db.rows("SELECT sample_count FROM observation_batch ORDER BY batch_no").map { it.long("sample_count") })
    }

    @Test fun batchesHoldAtMost256FramesWithinTheU16TimeSpan() {
        // These 300 frames lie 10 ms apart. The first 256 fill batch one (0 to 2550 ms), and the
        // 44 left over start batch two at 2560.
        for (i in 0 until 300) recorder.accept(frame(i.toLong(), i * 10L))
        // The next frames run from 4000 to 75,000 ms, 1000 ms apart. Batch two accepts them while
        // the offset from its start fits in 16 bits: 68,000 − 2,560 = 65,440 fits, but 66,440 does
        // not. That leaves 65 frames in batch two and 7 in batch three.
        for (i in 300 until 372) recorder.accept(frame(i.toLong(), 3000L + (i - 299) * 1000L))
        recorder.flush(80_000)
        // The second batch starts at 2,560 ms, so a frame at 68,000 still fits and one at 69,000 does not.
        assertEquals(listOf(256L, 44L + 65L, 7L),
            db.rows("SELECT sample_count FROM observation_batch ORDER BY batch_no").map { it.long("sample_count") })
    }

    @Test fun outOfRangeValuesAreZeroedWithTheirValidityCleared() {
        // Four of the numeric values are out of range, and only the value 5 survives into the
        // stored sample.
        recorder.accept(Frame("bike", "e1", 1, 0, 70_000, 40_000, -1, 5, 1L shl 33))
        recorder.flush(0)
        val sample = ByteBuffer.wrap(db.one("SELECT samples FROM observation_batch")!!.bytes("samples")).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(0x1F, sample.get(2).toInt())      // all five present
        assertEquals(0x08, sample.get(3).toInt())      // only resistance still valid
        assertEquals(listOf(0, 0, 0, 5), (0 until 4).map { sample.getShort(4 + it * 2).toInt() })
        assertEquals(0, sample.getInt(12))
    }

    /**
     * Frame 1 alone adds no active time. The step from 1000 to 2000 adds 1000 ms of active time,
     * and 500 ms of it comes before the boundary at 1500. The flush therefore moves boundary 1's
     * active_at_ms from 0 to 500, leaves boundary 0 at 0, and sets the workout's total to 1000.
     */
    @Test fun activeTimeFoundBeforeTheLastFlushShiftsLaterBoundaries() {
        recorder.accept(frame(1, 1000))
        recorder.flush(1500)
        db.exec("INSERT INTO workout_boundary VALUES(?,1,'between',NULL,1500,0)", workout)
        recorder.accept(frame(2, 2000))
        recorder.flush(2500)
        assertEquals(500L, db.one("SELECT active_at_ms FROM workout_boundary WHERE boundary_no=1")!!.long("active_at_ms"))
        assertEquals(0L, db.one("SELECT active_at_ms FROM workout_boundary WHERE boundary_no=0")!!.long("active_at_ms"))
        assertNull(db.one("SELECT 1 FROM workout WHERE active_ms<>1000"))
    }
}
