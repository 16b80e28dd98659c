/*
 * Tests workout rules in Activities and history reads in History against an in-memory AndroidSql
 * database holding one rider, "r". apply sends one operation as home or Tempo, fault turns a
 * thrown Fault into its code or "none", and ride builds the workout id and revision most
 * operations carry. The tests cover state and revision checks, part ownership and result checks,
 * history paging, filtering and deletion, and a week's bounds in the rider's offset.
 */
package nordic.core

import com.elteren.nordic.shell.AndroidSql
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Workout rules (Activities) and history reads (History) on the platform database. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    private val db = AndroidSql(RuntimeEnvironment.getApplication(), memory = true)
    private val home = App("nordic.home", "Free Ride", "com.elteren.nordic.shell", 1, ByteArray(32), Catalog.supportedCapabilities, true)
    private val tempo = App("nordic.tempo", "Tempo", "com.elteren.nordic.tempo", 1, ByteArray(32), Catalog.supportedCapabilities)
    /**
     * The default zone is kept so close can restore it after the week test changes it.
     */
    private val zone = TimeZone.getDefault()

    init {
        // Every call names rider "r", so that row must exist before any operation.
        db.exec("INSERT INTO rider VALUES('r','Ann','metric',NULL,0)")
    }

    @After fun close() {
        TimeZone.setDefault(zone)
        db.close()
    }

    /**
     * Each call builds a new Activities on the same database and sets op inside the passed
     * arguments.
     */
    private fun apply(op: String, args: JSONObject = JSONObject(), app: App = home) = Activities(db).apply(app, "r", args.put("op", op), 0)

    /**
     * Success returns "none", so success and every fault code compare as strings.
     */
    private fun fault(block: () -> Any?): String = try { block(); "none" } catch (fault: Fault) { fault.code }

    private fun ride(workout: String, revision: Long) = JSONObject().put("workout", workout).put("revision", revision)

    @Test fun transitionsFollowTheStateAndRevision() {
        val w = apply("begin").getString("workout")
        // Only one workout may be open at a time, so a second begin is Busy.
        assertEquals("Busy", fault { apply("begin") })
        // pause on revision 1 succeeds and raises the revision to 2.
        assertEquals(2L, apply("pause", ride(w, 1)).getLong("revision"))
        // Pausing a paused workout, even on the right revision, is InvalidState.
        assertEquals("InvalidState", fault { apply("pause", ride(w, 2)) })
        // A stale revision is a Conflict, and so is an unknown workout id.
        assertEquals("Conflict", fault { apply("resume", ride(w, 1)) })
        assertEquals("Conflict", fault { apply("resume", ride("other", 2)) })
        // end raises the revision to 3; after it the workout is closed, so resume is NoWorkout.
        assertEquals(3L, apply("end", ride(w, 2)).getLong("revision"))
        assertEquals("NoWorkout", fault { apply("resume", ride(w, 3)) })
        // Ending clears open_slot, which is why the begin below succeeds.
        assertEquals(null, db.one("SELECT open_slot FROM workout")!!["open_slot"])
        apply("begin")
    }

    @Test fun partsAreOwnedReplacedAndCommittedWithValidResults() {
        val w = apply("begin", app = tempo).getString("workout")
        assertEquals(1, apply("beginPart", ride(w, 1).put("label", "Stage").put("inputMode", "bike"), tempo).getInt("part"))
        assertEquals("Busy", fault { apply("beginPart", ride(w, 1).put("label", "Again").put("inputMode", "bike"), tempo) })
        // With replace set, a second part begins as number 2 and part 1 is closed as interrupted.
        assertEquals(2, apply("beginPart", ride(w, 1).put("label", "Again").put("inputMode", "bike").put("replace", true), tempo).getInt("part"))
        assertEquals("interrupted", db.one("SELECT outcome FROM workout_part WHERE part_no=1")!!.str("outcome"))
        // Home cannot mark Tempo's part, and the replaced part no longer takes marks.
        assertEquals("Denied", fault { apply("mark", ride(w, 1).put("part", 2).put("label", "Lap")) })
        assertEquals("PartClosed", fault { apply("mark", ride(w, 1).put("part", 1).put("label", "Lap"), tempo) })
        // Finishes part 2 as Tempo, declaring simulated input, and returns the fault code.
        fun commit(result: JSONObject?, outcome: String = "completed") = fault {
            apply("commit", ride(w, 1).put("finish", JSONObject().put("part", 2).put("outcome", outcome).put("inputMode", "simulated").putOpt("result", result)), tempo)
        }
        fun metric(unit: String, value: Any) = JSONObject().put("metrics", JSONArray().put(JSONObject().put("label", "Score").put("unit", unit).put("value", value)))
        // Refused in turn: outcome "won" with no result, unit "points", a negative count, a
        // fractional rank, and 40 metrics with 40-character labels.
        assertEquals("Invalid", commit(null, "won"))
        assertEquals("Invalid", commit(metric("points", 3)))
        assertEquals("Invalid", commit(metric("count", -1)))
        assertEquals("Invalid", commit(metric("rank", 1.5)))
        assertEquals("Invalid", commit(JSONObject().put("metrics", JSONArray((1..40).map { JSONObject().put("label", "x".repeat(40)).put("unit", "count").put("value", it) }))))
        // A whole rank of 2 is accepted.
        assertEquals("none", commit(metric("rank", 2)))
        val stored = db.one("SELECT outcome, input_mode, result_schema FROM workout_part WHERE part_no=2")!!
        // Part 2 began on bike and finished simulated, so its input mode is stored as mixed.
        assertEquals(listOf("completed", "mixed", 1L), listOf(stored.str("outcome"), stored.str("input_mode"), stored["result_schema"]))
    }

    @Test fun historyPagesFiltersAndDeletesOnlyEndedWorkouts() {
        // w0 to w20 start 1,000 ms apart, so w20 is the newest.
        for (i in 0..20) db.exec("""INSERT INTO workout(workout_id,rider_id,origin_app_id,started_utc_ms,start_offset_minutes,state,revision,
            calculation_version) VALUES(?,'r','nordic.home',?,0,'ended',2,1)""", "w$i", i * 1000L)
        db.exec("INSERT INTO workout_part(workout_id,part_no,rider_id,app_id,app_build,input_mode,app_title,label,outcome) VALUES('w3',1,'r','nordic.tempo',1,'bike','Tempo','Stage','completed')")
        val history = History(db)
        val first = history.read(home, "r", JSONObject().put("op", "history"))
        // A page holds 20 items, newest first, and more is set because a 21st exists.
        assertEquals(20, first.getJSONArray("items").length())
        assertTrue(first.getBoolean("more"))
        assertEquals("w20", first.getJSONArray("items").getJSONObject(0).getString("workout"))
        // Offset 20 returns only w0, with more false.
        val last = history.read(home, "r", JSONObject().put("op", "history").put("offset", 20))
        assertEquals(listOf("w0", false), listOf(last.getJSONArray("items").getJSONObject(0).getString("workout"), last.getBoolean("more")))
        // Tempo sees only the workout holding its part, w3.
        assertEquals("w3", history.read(tempo, "r", JSONObject().put("op", "history")).getJSONArray("items").getJSONObject(0).getString("workout"))
        // Tempo cannot read home's history.
        assertEquals("Denied", fault { history.read(tempo, "r", JSONObject().put("op", "history").put("appId", "nordic.home")) })
        // A workout without Tempo's part is NotFound to Tempo.
        assertEquals("NotFound", fault { history.read(tempo, "r", JSONObject().put("op", "detail").put("workout", "w4")) })
        val open = apply("begin").getString("workout")
        // An open workout cannot be deleted, so it is NotFound.
        assertEquals("NotFound", fault { history.read(home, "r", JSONObject().put("op", "deleteWorkout").put("workout", open)) })
        history.read(home, "r", JSONObject().put("op", "deleteWorkout").put("workout", "w3"))
        // Deleting w3 also removes its part.
        assertTrue(db.rows("SELECT * FROM workout_part").isEmpty())
    }

    @Test fun weekRunsMondayToMondayInTheRidersOffset() {
        // The zone is +02:00, matching the 120-minute offset stored on each workout.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        val starts = listOf(1797197400000L, 1797199800000L, 1797803940000L, 1797804000000L) // Sun 23:30, Mon 00:10, Sun 23:59, next Mon 00:00
        starts.forEachIndexed { i, start ->
            db.exec("""INSERT INTO workout(workout_id,rider_id,origin_app_id,started_utc_ms,start_offset_minutes,state,revision,
                calculation_version,active_ms) VALUES(?,'r','nordic.home',?,120,'ended',2,1,60000)""", "w$i", start)
        }
        val week = History(db).week("r", 1797415200000L) // Wednesday noon
        // Of the four starts, only Monday 00:10 and Sunday 23:59 fall in the week holding
        // Wednesday noon: 2 rides of 60,000 ms give 120,000. Sunday 23:30 belongs to the week
        // before, and next Monday 00:00 begins the next week, so the end bound is excluded.
        assertEquals(listOf(120_000L, 2L), listOf(week.getLong("activeMs"), week.getLong("rides")))
    }
}
