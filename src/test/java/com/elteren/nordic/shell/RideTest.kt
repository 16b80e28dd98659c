/*
 * Tests rides from the console through the recorder: pause, suspend and finish, demo readings and
 * timed flushes, recovery after a restart or a storage failure, the service's time in the
 * foreground, and ride history. startRide and demo bring a rider to a ride in progress; pass moves
 * the main looper's clock on, so timed work such as flushes and the service's grace period runs
 * within the test. Results are checked through query, and faults are injected by writing to the
 * database directly.
 */
package com.elteren.nordic.shell

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Host

/** Rides, recording and ride history from the console. */
class RideTest : ConsoleTest() {
    /**
     * Both the recording badge and the Finish control are awaited, so a test begins only once the
     * ride is fully shown.
     */
    private fun startRide() {
        riders("Ann")
        start()
        tap("Start ride, Free Ride")
        waitFor("●  RECORDING")
        waitFor("Finish Free Ride")
    }

    /** Lets the console's clock run on, as the ride's time passes. */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Demo mode must show its SIMULATED notice before its start control is tapped.
     */
    private fun demo() {
        riders("Ann")
        start()
        tap("More")
        tap("Enable demo")
        waitFor("SIMULATED  ·  No fitness credit")
        tap("Start demo, Simulated Free Ride")
        waitFor("Finish Free Ride")
    }

    @Test fun rideGoesThroughPauseSuspendFinishAndSaveToItsBreakdown() {
        startRide()
        tap("Pause")
        waitFor("RIDE PAUSED")
        tap("Resume ride")
        waitFor("Finish Free Ride")
        tap("Suspend Free Ride")
        waitFor("Free Ride  ·  Suspended")
        tap("Resume Free Ride")
        waitFor("Finish Free Ride")
        tap("Finish Free Ride")
        waitFor("Between activities")
        tap("Save & end")
        waitFor("Completed   ·   Bike")
        assertEquals("ended", query("SELECT state FROM workout").single().str("state"))
        // Boundary kinds are read in boundary_no order, so the list checks both which boundaries
        // the ride wrote and in what order.
        assertEquals(listOf("between", "activity", "paused", "between", "activity", "between", "activity", "between"),
            query("SELECT kind FROM workout_boundary ORDER BY boundary_no").map { it.str("kind") })
    }

    @Test fun demoReadingsShowAndTheRecorderFlushesEveryFiveSeconds() {
        demo()
        // The ride shows power and speed together as a "W · km/h" text.
        Host.runUntil { texts().any { it.matches(Regex("\\d+ W    ·    [\\d.]+ km/h")) } }
        // Six seconds is past the five-second flush, so recording_ms must reach at least 5,000.
        pass(6)
        Host.runUntil { query("SELECT recording_ms FROM workout").single().long("recording_ms") >= 5_000 }
        // A demo ride is stored with demo set to 1.
        assertEquals(1L, query("SELECT demo FROM workout").single().long("demo"))
    }

    @Test fun restartRecoversTheOpenRideAsInterrupted() {
        startRide()
        // stop ends the activity and the core without finishing the ride, leaving it open for the
        // next start.
        stop()
        start()
        waitFor("RIDE RECOVERED")
        assertTrue(texts().containsAll(listOf("Resume ride", "Save & end")))
        // The recovered ride is stored as interrupted.
        assertEquals("interrupted", query("SELECT state FROM workout").single().str("state"))
    }

    @Test fun storageFailureShowsRecordingErrorUntilRecoveryWorks() {
        startRide()
        // The trigger aborts every UPDATE on workout, so the next flush fails.
        AndroidSql(Host.app).use { it.exec("CREATE TRIGGER broken BEFORE UPDATE ON workout BEGIN SELECT RAISE(ABORT, 'disk'); END") }
        // Six seconds pass so a flush is tried.
        pass(6)
        waitFor("RECORDING ERROR")
        // Once the trigger is dropped a later attempt succeeds, and the console shows the ride as
        // recovered.
        AndroidSql(Host.app).use { it.exec("DROP TRIGGER broken") }
        waitFor("RIDE RECOVERED")
    }

    @Test fun serviceRunsInTheForegroundWhileRecordingAndStopsAfterTheLastClient() {
        startRide()
        // While recording, the service runs in the foreground with a notification.
        assertNotNull(shadowOf(Host.service).lastForegroundNotification)
        tap("Finish Free Ride")
        waitFor("Between activities")
        tap("Save & end")
        waitFor("Ride breakdown")
        // Ending the ride takes the service out of the foreground.
        Host.runUntil { shadowOf(Host.service).isForegroundStopped }
        leave()
        // leave unbinds the last client, but the service is not stopped at once.
        assertTrue(!shadowOf(Host.service).isStoppedBySelf)
        // Stopped only once its 20 s of grace have passed.
        Host.runUntil { pass(1); shadowOf(Host.service).isStoppedBySelf }
    }

    @Test fun historyPagesOpensBreakdownsMarksFiltersAndDeletes() {
        riders("Ann")
        AndroidSql(Host.app).use { db ->
            for (i in 0..20) db.exec("""INSERT INTO workout(workout_id,rider_id,origin_app_id,started_utc_ms,start_offset_minutes,
                state,revision,calculation_version,active_ms,recording_ms) VALUES(?,'rider-0','nordic.home',?,0,'ended',2,1,60000,90000)""",
                "w$i", 1_700_000_000_000L + i * 86_400_000L)
            // Only w20 gets a part, for the Tempo app.
            db.exec("""INSERT INTO workout_part(workout_id,part_no,rider_id,app_id,app_build,input_mode,app_title,label,outcome)
                VALUES('w20',1,'rider-0','nordic.tempo',1,'bike','Tempo','Stage 2','completed')""")
            // Seven markers is one more than the breakdown shows before View all marks.
            for (mark in 1..7) db.exec("INSERT INTO activity_marker VALUES('w20',1,?,?,?,NULL)", mark, mark * 1000, "Mark $mark")
        }
        start()
        tap("Ride history")
        waitFor("Next workouts")
        // Rows are counted by content descriptions ending in "elapsed": 20 on the first page, so
        // the 21st sits alone on the second.
        assertEquals(20, Host.views(home.window.decorView).count { it.contentDescription?.endsWith("elapsed") == true })
        tap("Next workouts")
        waitFor("Previous workouts")
        assertEquals(1, Host.views(home.window.decorView).count { it.contentDescription?.endsWith("elapsed") == true })
        tap("Previous workouts")
        waitFor("Next workouts")
        tapWhere { it.contentDescription?.contains("Stage 2") == true }
        waitFor("View all marks")
        // The breakdown stops at mark 6 until all marks are asked for.
        assertTrue(shows("6   ·   Mark 6") && !shows("7   ·   Mark 7"))
        tap("View all marks")
        waitFor("7   ·   Mark 7")
        tap("Back")
        waitFor("Filter by app")
        // Filtering by the part's app narrows the list to that app's workouts.
        tap("Filter by app")
        waitFor("Activity history")
        waitFor("Ann   ·   Tempo")
        tap("All workouts")
        waitFor("Next workouts")
        tapWhere { it.contentDescription?.contains("Stage 2") == true }
        // The confirmation reuses the Delete workout title, so it is tapped twice with the
        // question in between.
        tap("Delete workout")
        waitFor("Delete this workout?")
        tap("Delete workout")
        waitFor("Ride history")
        // 21 workouts less the deleted one leaves 20, and its markers are removed with it.
        assertEquals(20, query("SELECT workout_id FROM workout").size)
        assertTrue(query("SELECT 1 FROM activity_marker").isEmpty())
    }
}
