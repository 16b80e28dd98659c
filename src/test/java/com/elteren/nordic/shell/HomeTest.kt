/*
 * Tests the console's start and home screens as a rider uses them: first run with no rider, the
 * home panel once a rider exists, adding, switching, editing and deleting riders, guest and demo
 * modes, the week panel, the game library and the More menu. Each test seeds riders or workouts
 * straight into the database, calls start, then taps controls by content description and checks
 * what the screen shows or what the database holds.
 */
package com.elteren.nordic.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Host
import android.provider.Settings

/** The console's start and its home screens. */
class HomeTest : ConsoleTest() {
    @Test fun freshConsoleOpensOnFirstRunAndWithARiderOnHome() {
        // With no rider stored, start opens the first-run welcome.
        start()
        assertTrue(shows("Welcome  ·  Set up your rider"))
        // stop ends the activity and the core, so the second start reads the rider stored after
        // it.
        stop()
        riders("Ann")
        start()
        // With one rider and no workouts, the week shows no rides against the 150 minute goal that
        // riders stores.
        assertTrue(texts().containsAll(listOf("THIS WEEK", "0 RIDES", "/ 150 active min", "MONITOR  ·  NOT RECORDING", "Store", "More")))
    }

    @Test fun firstRunChecksTheFormCreatesTheRiderAndLeavesToTheStore() {
        start()
        // Submitting the empty form shows the missing-name message first.
        tap("Create profile")
        assertTrue(shows("Enter a rider name."))
        type("Enter a name", "Ann")
        // Both 0 and 20000 fall outside 1 to 10,080 minutes, so each is refused with the same
        // message.
        for (goal in listOf("0", "20000")) {
            type("Optional", goal)
            tap("Create profile")
            assertTrue(shows("Enter 1–10,080 minutes, or leave blank."))
        }
        type("Optional", "150")
        tap("Create profile")
        waitFor("Welcome, Ann")
        // single fails unless exactly one rider row was written.
        assertEquals("Ann", query("SELECT display_name FROM rider").single().str("display_name"))
        tap("Visit the Store")
        waitFor("Store")
    }

    @Test fun ridersAreAddedSwitchedEditedAndDeleted() {
        riders("Ann")
        start()
        tap("Rider Ann, change rider")
        tap("Add rider")
        type("Enter a name", "Bob")
        // The new rider becomes current, so home shows their name.
        tap("Create & select")
        waitFor("THIS WEEK")
        assertTrue(shows("Bob"))
        tap("Rider Bob, change rider")
        // Switching both ways checks that the choice is not stuck on one rider.
        tap("Ann")
        waitFor("Ann")
        tap("Rider Ann, change rider")
        tap("Bob")
        waitFor("Bob")
        tap("Rider Bob, change rider")
        tap("Edit current rider")
        type("Enter a name", "Robert")
        type("Optional", "90")
        tap("Imperial  ·  mph")
        tap("Save changes")
        // Home's goal text changes to the saved 90 minutes.
        waitFor("/ 90 active min")
        val bob = query("SELECT * FROM rider WHERE display_name='Robert'").single()
        // Choosing imperial is stored as "imperial" in the units column.
        assertEquals("imperial", bob.str("units"))
        tap("Rider Robert, change rider")
        tap("Edit current rider")
        tap("Delete rider")
        // Delete rider is tapped twice; the second tap finds the control again after the first.
        tap("Delete rider")
        // With the current rider deleted, the console asks who is riding.
        waitFor("Who’s riding?")
        assertEquals(listOf("Ann"), query("SELECT display_name FROM rider").map { it.str("display_name") })
    }

    @Test fun guestRideShowsTheGuestPanelUntilDismissed() {
        riders("Ann")
        start()
        tap("Rider Ann, change rider")
        tap("Ride as Guest")
        waitFor("Guest session")
        tap("Rider Guest, change rider")
        // Dismissing the guest returns to the rider selected before.
        tap("Dismiss guest")
        waitFor("THIS WEEK")
        assertTrue(shows("Ann"))
    }

    @Test fun demoShowsSimulatedReadingsUntilTheRealBikeIsChosen() {
        riders("Ann")
        start()
        tap("More")
        tap("Enable demo")
        waitFor("SIMULATED  ·  No fitness credit")
        // The monitor's cadence, power and speed show the simulator's numbers.
        Host.runUntil { texts().count { it.matches(Regex("[0-9.]+")) } >= 3 }
        tap("More")
        tap("Use real bike")
        // Back on the real bike with none attached, the monitor waits for sensors.
        Host.runUntil { shows("Waiting for bike sensors") }
    }

    @Test fun weekPanelShowsThisWeeksRideMinutesAgainstTheGoal() {
        riders("Ann")
        AndroidSql(Host.app).use {
            // 2,700,000 active ms started now is 2,700,000 / 60,000 = 45 minutes in this week.
            it.exec("""INSERT INTO workout(workout_id,rider_id,origin_app_id,started_utc_ms,start_offset_minutes,state,revision,
                calculation_version,active_ms) VALUES('w','rider-0','nordic.home',?,0,'ended',2,1,2700000)""", System.currentTimeMillis())
        }
        start()
        assertTrue(texts().containsAll(listOf("1 RIDE", "/ 150 active min")))
        // The 45 is found in a content description, not in the screen's texts.
        assertTrue(Host.views(home.window.decorView).any { it.contentDescription == "45" })
    }

    @Test fun gameOpensFromTheLibraryAndControlReturnsToHome() {
        riders("Ann")
        Host.install(Host.TEMPO, 1)
        start()
        // The library's title carries the count of installed games, one here.
        tap("All games  ·  1")
        waitFor("All games")
        tap("Tempo, Open game")
        val launched = Host.runUntilStarted()
        assertEquals(Host.TEMPO, launched.`package`)
        // Coming back after the game starts returns home.
        leaveAndReturn()
        waitFor("THIS WEEK")
    }

    @Test fun moreOpensAndroidAndHomeSettings() {
        riders("Ann")
        start()
        tap("More")
        tap("Android settings")
        // Each entry starts an activity with the matching Settings action.
        assertEquals(Settings.ACTION_SETTINGS, Host.runUntilStarted().action)
        tap("Home settings")
        assertEquals(Settings.ACTION_HOME_SETTINGS, Host.runUntilStarted().action)
    }
}
