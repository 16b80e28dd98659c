/*
 * Drives the console's home launcher screens over a NordicClient connection: it takes control with
 * a "handoff", fetches "state", and then draws Home, Library, Riders, rider editor or More on the
 * HomeDeck from that JSON. Every server operation goes through request, which marks the activity
 * busy and routes errors to the problem screen; screens redraw through show, which re-arms a 330
 * ms state poll. The poll compares a few key fields (structure) to choose between a full reload
 * and a cheap deck update. Store and ride history are handed to separate screens through a
 * backAction callback, and a client captured per call drops replies from a closed connection.
 */
package com.elteren.nordic.shell

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.elteren.nordic.sdk.NordicClient
import com.elteren.nordicui.KeyStyle
import com.elteren.nordicui.Nordic
import com.elteren.nordicui.NordicNav
import com.elteren.nordicui.RiderSelector
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : Activity() {
    /**
     * Screens the activity can be on; HISTORY and STORE are drawn by delegated screens and must
     * never reach the when in show.
     */
    private enum class Screen { HOME, LIBRARY, RIDERS, CREATE, EDIT, MORE, HISTORY, STORE }
    /**
     * App id used in handoff to give control back to this home screen; ride.appId equal to it
     * marks a Free Ride part.
     */
    private companion object { const val HOME = "nordic.home" }

    private lateinit var console: HomeConsole
    private val deck: HomeDeck get() = console.deck
    private lateinit var setup: FirstRun
    private val main = Handler(Looper.getMainLooper())
    private var client: NordicClient? = null
    /**
     * True between onResume and onPause; every callback checks it so nothing is drawn while the
     * activity is in the background.
     */
    private var active = false
    /**
     * Set by request and the delegated screens, cleared by show, problem and the first-run path;
     * it starts true so taps are ignored until the first state arrives.
     */
    private var busy = true
    private var screen = Screen.HOME
    private var state = JSONObject()
    private var profiles = JSONObject()
    private var apps = emptyList<JSONObject>()
    /**
     * Page index kept across redraws; library and riders clamp it to their own page count.
     */
    private var page = 0
    private var detail: String? = null
    /**
     * When set, onBackPressed runs it instead of the screen-based navigation; ownScreen clears it
     * on every redraw, so callers set it afterwards.
     */
    private var backAction: (() -> Unit)? = null
    private var storeReturn = Screen.HOME
    /**
     * Rider selected when a game was launched; loadMenu uses it once to detect a ride finished
     * inside the game.
     */
    private var gameRider: String? = null
    /**
     * Newest workout id seen before a game launch, compared with the newest one after returning.
     */
    private var priorWorkout: String? = null
    private var connectBikeVisible = false
    /**
     * Uptime in ms after which an interrupted ride may recheck bike access; pushed 1.5 s ahead by
     * needsRideAccess.
     */
    private var nextRecoveryUsbCheck = 0L
    private var polling = false
    /**
     * Work deferred until an in-flight poll replies, so a reload cannot interleave with a stale
     * poll result.
     */
    private var afterPoll: (() -> Unit)? = null
    private val poll = Runnable { pollState() }
    /**
     * Workout id and revision captured when a Free Ride was paused; only a matching pair lets
     * Resume also reopen the Free Ride part.
     */
    private var pausedFreeRide: Pair<String, Long>? = null

    private val ride get() = state.optJSONObject("ride")
    private val profile get() = state.optJSONObject("profile")
    private val guest get() = profile?.optBoolean("guest") == true
    /**
     * Demo is on when the state says so or when the reported bike is simulated.
     */
    private val demo get() = state.optBoolean("demo") || state.optJSONObject("bike")?.optBoolean("simulated") == true
    private val inputMode get() = if (demo) "simulated" else "bike"
    private val imperial get() = profile?.optString("units") == "imperial"
    private val homePart get() = ride?.optString("appId") == HOME
    /**
     * A home part is a Free Ride; it counts as running only while attributed, otherwise it is
     * shown as suspended.
     */
    private val inFreeRide get() = homePart && ride?.optBoolean("attributed") == true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Panning instead of resizing keeps the fixed-coordinate deck layout intact when the soft
        // keyboard opens.
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        console = HomeConsole(this)
        setContentView(console)
        // First-run callbacks act only when active and not busy: one creates a profile, the other
        // leaves setup for the Store or the game library.
        setup = FirstRun(
            this,
            deck,
            { args -> if (active && !busy) profileChange("create", args) },
            { toStore -> if (active && !busy) { screen = Screen.HOME; if (toStore) openStore() else loadGames() } }
        )
    }

    override fun onResume() { super.onResume(); active = true; connect() }
    /**
     * Removing the poll callback here keeps a queued poll from firing while paused; the client
     * itself is closed in onStop.
     */
    override fun onPause() { active = false; setup.cancel(); main.removeCallbacks(poll); super.onPause() }
    override fun onStop() { client?.close(); client = null; super.onStop() }

    /**
     * Resets polling and any deferred work, replaces the client, and shows a placeholder with only
     * the settings key until control is taken.
     */
    private fun connect() {
        busy = true
        main.removeCallbacks(poll)
        polling = false
        afterPoll = null
        client?.close()
        val local = NordicClient(this).also { client = it }
        ownScreen()
        deck.brand()
        deck.label("Opening Nordic OS…", 80, 368, 1760, 110, 54, true, center = true)
        settingsKey()
        // Replies for a client that was replaced meanwhile are ignored by comparing identity with
        // the current client.
        local.connect { connected ->
            if (!active || local !== client) return@connect
            if (connected.has("error")) problem("Connect to Nordic Core", connected.optString("error")) else
                request("handoff", JSONObject().put("appId", HOME), "Take control") { reload() }
        }
    }

    /**
     * Marks busy and stops polling before the call; done runs only for a non-error reply on the
     * still-current client, otherwise problem is shown.
     */
    private fun request(op: String, args: JSONObject, task: String, done: (JSONObject) -> Unit) {
        if (!active) return
        val local = client ?: return
        busy = true
        main.removeCallbacks(poll)
        // An id is added only when missing, so a retry that re-sends the same args object also
        // resends the same id.
        if (!args.has("id")) args.put("id", UUID.randomUUID().toString())
        local.call(op, args) { reply ->
            if (!active || local !== client) return@call
            // Success returns right away; the remaining code handles only error replies.
            if (!reply.has("error")) return@call done(reply)
            val error = reply.optString("error")
            // Workout-related storage and recording errors, and the listed state or control
            // errors, get only Reconnect; any other error also offers Retry of the same request.
            if (args.has("workout") && error in listOf("Unavailable", "StorageFull", "RecordingError")) {
                problem(task, error)
            } else when (error) {
                "Disconnected", "ProfileChanged", "Conflict", "NoWorkout", "Busy", "Timeout", "NotInControl", "InvalidState", "PartClosed", "NoProfile" ->
                    problem(task, error)
                else -> problem(task, error) { request(op, args, task, done) }
            }
        }
    }

    /**
     * Replaces the screen with an error panel; Back and Reconnect both run connect, which takes
     * control again and reloads state.
     */
    private fun problem(task: String, code: String, retry: (() -> Unit)? = null) {
        busy = false
        ownScreen()
        backAction = ::connect
        deck.brand()
        deck.lcd(80, 210, 1760, 360)
        deck.label("Could not confirm: $task", 140, 266, 1640, 92, 56, true, Nordic.paper)
        deck.label("Nordic Core  ·  $code", 140, 370, 1640, 56, 36, true, Nordic.orange)
        deck.label("Reconnect to check the current rider and workout before continuing.", 140, 446, 1640, 64, 36, color = Nordic.lcdDim)
        // Reconnect is the highlighted key only when there is no Retry key to highlight.
        deck.key("Reconnect", 80, 634, 540, 144, if (retry == null) KeyStyle.ORANGE else KeyStyle.LIGHT) { if (!busy) connect() }
        retry?.let { deck.key("Retry", 658, 634, 540, 144, KeyStyle.ORANGE) { if (!busy) it() } }
        settingsKey()
    }

    /**
     * Fetches state and picks the screen: a ride forces the dashboard unless Library or More is
     * open, no profile forces Riders, and a guest with a finished workout goes straight to its
     * history.
     */
    private fun reload() {
        request("state", JSONObject(), "Check workout") { state ->
            if (!state.optBoolean("control")) return@request problem("Take control", "NotInControl")
            val guestWasActive = guest
            this.state = state
            // When a guest session ends while its history is open, that history no longer applies,
            // so Home is used instead.
            if (guestWasActive && !guest && screen == Screen.HISTORY) screen = Screen.HOME
            if (ride != null) {
                // An interrupted ride always returns to Home, so the recovery choices are shown
                // first.
                if (screen !in listOf(Screen.LIBRARY, Screen.MORE) || ride?.optString("state") == "interrupted") screen = Screen.HOME
                gameRider = null
                // Games are loaded when the Library is open or a game part is running, because the
                // dashboard takes the game title from the apps list.
                if (screen == Screen.LIBRARY || (ride?.has("part") == true && !homePart)) loadGames() else show(screen, page)
                return@request
            }
            // Without a profile only More, Store and Create can stay open; any other screen
            // becomes Riders.
            if (profile == null && screen !in listOf(Screen.MORE, Screen.STORE, Screen.CREATE)) screen = Screen.RIDERS
            // A guest's latest workout is shown as history first, since guest rides are only shown
            // at the end.
            if (guest) request("history", JSONObject(), "Check guest ride") { result ->
                val latest = result.latestWorkout()
                if (latest != null) history(latest) else loadMenu()
            } else loadMenu()
        }
    }

    /**
     * Loads riders, then shows first-run setup, a just-finished game ride, or the screen that was
     * open.
     */
    private fun loadMenu() {
        request("profiles", JSONObject(), "Load riders") { riders ->
            profiles = riders
            val optedInRider = gameRider
            gameRider = null
            val hasRiders = riders.getJSONArray("riders").length() > 0
            // Setup decides from whether riders exist and the current non-guest name; while it
            // shows, the screen is not kept on and Back goes to setup.back.
            if (setup.required(hasRiders, profile?.takeUnless { guest }?.optString("name"))) {
                ownScreen()
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                busy = false
                backAction = setup::back
                setup.show()
            } else if (optedInRider != null && optedInRider == riders.optString("selected")) request("history", JSONObject(), "Check last ride") { result ->
                val latest = result.latestWorkout()
                // Example: priorWorkout "w1" at launch and newest "w2" on return means a ride was
                // saved in the game, so its history opens; a newest of "w1" goes to the games.
                if (latest != null && latest != priorWorkout) history(latest) else loadGames()
            } else {
                // A rider edit is not resumed after a reload, so EDIT falls back to the riders
                // list.
                when {
                    screen == Screen.HISTORY -> if (guest) show(Screen.HOME) else history(detail)
                    screen == Screen.STORE -> store()
                    screen == Screen.EDIT -> show(Screen.RIDERS)
                    else -> loadGames()
                }
            }
        }
    }

    /**
     * The newest history item is read as the first entry of items; null when the list is empty.
     */
    private fun JSONObject.latestWorkout() = optJSONArray("items")?.optJSONObject(0)?.optString("workout")

    /**
     * Pages through the library with offset set to the count already loaded, recursing while the
     * reply says more, then sorts installed games first.
     */
    private fun loadGames(loaded: MutableList<JSONObject> = mutableListOf()) {
        request("library", JSONObject().put("offset", loaded.size), "Load games") { result ->
            val batch = result.getJSONArray("apps")
            for (i in 0 until batch.length()) loaded.add(batch.getJSONObject(i))
            // Example: 20 apps in the first reply with more true request offset 20 next, adding to
            // the same list.
            if (result.optBoolean("more")) return@request loadGames(loaded)
            // The sort is stable, so within installed and uninstalled games the server order is
            // kept.
            apps = loaded.sortedByDescending { it.optBoolean("installed") }
            show(screen, page)
        }
    }

    /**
     * A poll is armed only when active, idle and no poll is in flight; removing first keeps a
     * single pending poll.
     */
    private fun schedule() { main.removeCallbacks(poll); if (active && !busy && !polling) main.postDelayed(poll, 330L) }

    /**
     * Background state poll that goes directly through the client, without request, so it neither
     * sets busy nor shows retries.
     */
    private fun pollState() {
        val local = client ?: return
        if (!active || busy || polling) return
        polling = true
        local.call("state", JSONObject()) { fresh ->
            if (!active || client !== local) return@call
            polling = false
            // Deferred work replaces this poll's handling completely; the fresh state it got is
            // discarded.
            afterPoll?.let { pending -> afterPoll = null; pending(); return@call }
            if (busy) return@call
            // Structural changes need a full reload; a bike access change on plain Home needs a
            // redraw; anything else only updates the live readings and re-arms the poll.
            if (!fresh.has("error") && fresh.optBoolean("control")) {
                // The snapshot must be taken before state is replaced, since both helpers read the
                // current state.
                val before = structure()
                val oldBikeAccess = bikeAccessSignal()
                state = fresh
                if (before != structure()) reload()
                else if (screen == Screen.HOME && backAction == null && rideAccessChanged(oldBikeAccess)) show(Screen.HOME)
                else {
                    deck.update(state)
                    schedule()
                }
            } else problem("Check workout", fresh.optString("error", "NotInControl"))
        }
    }

    /**
     * Fields whose change needs a full reload: profile, demo, recording error, ride identity,
     * revision, state, part and attribution, plus the weekly summary only when no ride is open.
     */
    private fun structure() = listOf(
        profile?.toString(), demo, state.optString("signal") == "Recording error", ride?.optString("workout"), ride?.optLong("revision"),
        ride?.optString("state"), ride?.optInt("part"), ride?.optBoolean("attributed"), state.optJSONObject("week")?.takeIf { ride == null }?.toString()
    )

    /**
     * Reattaches the console if it was detached, hides the keyboard, clears the deck and drops
     * backAction; every screen draw starts here.
     */
    private fun ownScreen() {
        if (console.parent == null) setContentView(console)
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(console.windowToken, 0)
        deck.reset()
        backAction = null
    }

    /**
     * Clears busy and draws the chosen screen at the given page, then refreshes live values and
     * resumes polling.
     */
    private fun show(target: Screen, keep: Int = 0) {
        busy = false
        // Home needs a profile unless a ride is open, so it falls back to Riders.
        screen = if (target == Screen.HOME && profile == null && ride == null) Screen.RIDERS else target
        page = keep
        ownScreen()
        // The screen is kept on only while a ride exists.
        if (ride != null) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // HISTORY and STORE are opened by history and store, so reaching them here throws.
        when (screen) {
            Screen.HOME -> home()
            Screen.MORE -> more()
            Screen.RIDERS -> riders()
            Screen.EDIT, Screen.CREATE -> editor()
            Screen.LIBRARY -> library()
            else -> error("Delegated screen")
        }
        deck.update(state)
        schedule()
    }

    /**
     * Navigation from keys; ignored while busy or inactive.
     */
    private fun go(target: Screen) {
        if (busy || !active) return
        // Leaving Home during a running Free Ride first suspends the part, then suspendFreeRide
        // shows the target.
        if (inFreeRide && target != Screen.HOME) return suspendFreeRide(target)
        // The Library is drawn only after loadGames refreshes the apps list.
        if (target == Screen.LIBRARY) {
            screen = target; page = 0; loadGames()
        } else show(target)
    }

    /**
     * Draws the idle Home panel or, with a ride open, the name and ride dashboard and nothing
     * else.
     */
    private fun home() {
        deck.brand()
        // The result is stored so the poll can tell when the connect-bike key must appear or
        // disappear.
        connectBikeVisible = needsRideAccess()
        if (connectBikeVisible) deck.connectBike {
            if (!active || busy) return@connectBike
            // Access is checked again on tap, since it may have changed since drawing.
            if (needsRideAccess()) requestBikePermission() else show(Screen.HOME)
        }
        else deck.signal(demo)
        val name = profile?.optString("name").orEmpty()
        ride?.let { activeRide ->
            deck.label(name, 1300, 26, 540, 110, 45, true).gravity = Gravity.CENTER_VERTICAL or Gravity.END
            dashboard(activeRide)
            return
        }
        // The rider selector opens Riders only while still attached, ignoring taps on a view from
        // an old draw.
        val selector = RiderSelector(this, name)
        selector.setOnClickListener { if (selector.isAttachedToWindow) go(Screen.RIDERS) }
        deck.put(selector, 1304, 26, 536, 110)
        deck.start(demo) {
            if (!active || busy) return@start
            // Outside demo with no bike in the state, missing permission is requested first;
            // otherwise begin starts a workout and its reply opens a Free Ride part.
            if (!demo && !state.has("bike") && needsBikePermission()) requestBikePermission()
            else request("begin", JSONObject(), "Start ride") { startFreeRide(it) }
        }
        // Profile is never null here: show turns Home without a profile or ride into Riders.
        deck.week(state.optJSONObject("week"), requireNotNull(profile))
        val featured = apps.firstOrNull()
        // The first app, an installed one if any exist, is featured; an empty library offers the
        // Store.
        if (featured != null) deck.game(featured, 80, 454, 1020, 354) { openGame(featured) }
        else {
            deck.label("Your game library", 88, 466, 1000, 90, 56, true)
            deck.label("Install a game or start a Free Ride above.", 88, 565, 1010, 62, 39)
            deck.key("Browse Store", 80, 662, 1020, 146, icon = "store") { openStore() }
        }
        deck.monitor(imperial)
        deck.put(NordicNav(this, apps.size) { item ->
            if (busy || !active) return@NordicNav
            when (item) {
                "library" -> go(Screen.LIBRARY)
                "store" -> openStore()
                "more" -> go(Screen.MORE)
                "history" -> if (guest) message("Guest rides are only shown at the end.") else history(null)
            }
        }, 80, 854, 1760, 134)
    }

    /**
     * Signal text that matters for bike access: null with no ride, in demo, once a bike is
     * reported, or when the signal is the recording error.
     */
    private fun bikeAccessSignal(): String? {
        if (ride == null || demo || state.has("bike")) return null
        val signal = state.optString("signal")
        return signal.takeIf { it != "Recording error" }
    }

    /**
     * True when the connect-bike key should be redrawn: the signal changed or a recovery recheck
     * is due, and access needs now differ from what is shown.
     */
    private fun rideAccessChanged(previousSignal: String?): Boolean {
        // With no relevant signal, a visible connect-bike key is stale and must go.
        val signal = bikeAccessSignal() ?: return connectBikeVisible
        val rideRecovery = ride?.optString("state") == "interrupted"
        // An interrupted ride rechecks access once the delay set by needsRideAccess has passed.
        val recoveryCheckDue = rideRecovery && SystemClock.elapsedRealtime() >= nextRecoveryUsbCheck
        return (signal != previousSignal || recoveryCheckDue) && connectBikeVisible != needsRideAccess()
    }

    /**
     * Also pushes the next recovery recheck 1.5 s ahead, so an interrupted ride polled every 330
     * ms rechecks at most that often.
     */
    private fun needsRideAccess(): Boolean {
        if (bikeAccessSignal() == null) return false
        nextRecoveryUsbCheck = SystemClock.elapsedRealtime() + 1_500L
        return needsBikePermission()
    }

    /**
     * Ride dashboard: status line, activity name, a pause or resume key, a middle key or note,
     * Save & end, a hint, and bottom navigation.
     */
    private fun dashboard(current: JSONObject) {
        val recording = current.optString("state") == "recording"
        val interrupted = current.optString("state") == "interrupted"
        val recordingError = state.optString("signal") == "Recording error"
        val app = apps.firstOrNull { it.optString("appId") == current.optString("appId") }
        // Example: a game titled "Trail" with label "Stage 2" shows "Trail  ·  Stage 2"; a label
        // already starting with "Trail · " is shown as is.
        val activityName = when {
            inFreeRide -> "Free Ride"
            homePart -> "Free Ride  ·  Suspended"
            current.has("part") -> {
                val game = app?.optString("title") ?: "Game"
                current.optString("label").let { label ->
                    if (label == game || label.startsWith("$game · ")) label else "$game  ·  $label"
                }
            }
            else -> "Between activities"
        }
        // The recording error outranks the ride state in the status line.
        deck.rideDisplay(
            if (recordingError) "RECORDING ERROR" else if (recording) "●  RECORDING" else if (interrupted) "RIDE RECOVERED" else "RIDE PAUSED",
            activityName,
            imperial
        )
        deck.key(if (recording) "Pause" else "Resume ride", 80, 602, 552, 140, KeyStyle.ORANGE, if (recording) "pause" else "play", 48) {
            if (busy) return@key
            if (recording) {
                // Whether a Free Ride was running is taken before the pause, because afterwards it
                // is no longer attributed.
                val wasFreeRide = inFreeRide
                request("pause", current.target(), "Pause ride") { pause ->
                    pausedFreeRide = if (wasFreeRide) pause.getString("workout") to pause.getLong("revision") else null
                    reload()
                }
            } else {
                // The Free Ride part is reopened only if this workout and revision are the ones
                // saved at its pause.
                val restoreFreeRide = homePart && pausedFreeRide == current.getString("workout") to current.getLong("revision")
                request("resume", current.target(), "Resume ride") { resumed ->
                    pausedFreeRide = null
                    if (restoreFreeRide) resumeFreeRide(resumed, current.getInt("part")) else reload()
                }
            }
        }
        // Only while recording: finish a running Free Ride, reopen a suspended one, or start a new
        // one, replacing an open game part after confirmation.
        if (recording) deck.key(
            if (inFreeRide) "Finish Free Ride" else if (homePart) "Resume Free Ride" else "Start Free Ride",
            668,
            602,
            584,
            140,
            icon = if (inFreeRide) "check" else "bike"
        ) {
            if (busy) return@key
            if (inFreeRide) finishFreeRide(current, false)
            else if (homePart) resumeFreeRide(current, current.getInt("part"))
            else if (current.has("part")) confirm("Replace the current activity?", "It will be marked interrupted. Your workout keeps recording.", "Replace & ride") { startFreeRide(current, replace = true) }
            else startFreeRide(current)
        } else deck.label(if (interrupted) "Resume or save the recorded portion." else "Exercise credit is paused.", 662, 602, 596, 126, 34, true, center = true).maxLines = 2
        // Ending a Free Ride commits the part first; ending with an open game part asks for
        // confirmation because that part becomes interrupted.
        deck.key("Save & end", 1288, 602, 552, 140, KeyStyle.DARK, "check", 44) {
            if (busy) return@key
            if (inFreeRide) finishFreeRide(current, true)
            else if (current.has("part")) confirm("Save & end the workout?", "The unfinished activity will be marked interrupted. Your recorded effort is kept.", "Save & end") { end(current) }
            else end(current)
        }
        // Hint chosen by the same priority: recording error, not recording, running Free Ride,
        // open part, and otherwise between activities.
        deck.label(
            when {
                recordingError -> "Recording stopped. Nordic Core is checking the saved portion of this ride."
                !recording -> "Resume to continue an activity. Save & end closes the workout."
                inFreeRide -> "Finish or suspend Free Ride to keep recording between activities."
                current.has("part") -> "Your ride is still recording. The suspended activity is open."
                else -> "Your ride is still recording. Choose a game or start another Free Ride."
            },
            80, 754, 1760, 80, 33, center = true
        )
        // The left bottom slot suspends a running Free Ride, returns to an installed game, or is a
        // label.
        if (inFreeRide) deck.key("Suspend Free Ride", 80, 854, 680, 134) { if (!busy) suspendFreeRide(Screen.HOME) }
        else if (app?.optBoolean("installed") == true) deck.key("Return to ${app.optString("title")}", 80, 854, 680, 134, icon = "play") { openGame(app) }
        else deck.label(if (guest) "Guest  ·  Temporary ride" else "Workout in progress", 80, 854, 680, 118, 38, true)
        deck.key("All games", 800, 854, 560, 134, icon = "grid") { go(Screen.LIBRARY) }
        deck.key("More", 1400, 854, 440, 134, icon = "more") { go(Screen.MORE) }
    }

    /**
     * Builds fresh args holding workout and revision; getString and getLong throw if either is
     * missing.
     */
    private fun JSONObject.target() = JSONObject().put("workout", getString("workout")).put("revision", getLong("revision"))

    /**
     * Opens a Free Ride part with the current input mode; replace is sent only when displacing an
     * open activity.
     */
    private fun startFreeRide(current: JSONObject, replace: Boolean = false) {
        request("beginPart", current.target().put("label", "Free Ride").put("inputMode", inputMode).also {
            if (replace) it.put("replace", true)
        }, "Start Free Ride activity") { reload() }
    }

    /**
     * After suspending, the destination becomes the screen and reload draws it from page 0.
     */
    private fun suspendFreeRide(destination: Screen) {
        val current = ride ?: return
        request("suspendPart", current.target().put("part", current.getInt("part")), "Suspend Free Ride") {
            screen = destination
            page = 0
            reload()
        }
    }

    /**
     * Reopens the given part with the current input mode.
     */
    private fun resumeFreeRide(current: JSONObject, part: Int) {
        request("resumePart", current.target().put("part", part).put("inputMode", inputMode), "Resume Free Ride activity") { reload() }
    }

    /**
     * Commits the part as completed; with endRide the commit reply supplies the workout and
     * revision for end.
     */
    private fun finishFreeRide(current: JSONObject, endRide: Boolean) {
        request("commit", current.target().put("finish", JSONObject().put("part", current.getInt("part")).put("outcome", "completed").put("inputMode", inputMode)), "Finish Free Ride") {
            if (endRide) end(it) else reload()
        }
    }

    /**
     * Ends the workout and opens its history from the workout id in the reply.
     */
    private fun end(current: JSONObject) =
        request("end", current.target(), "Save & end workout") { history(it.getString("workout")) }

    /**
     * Six games per page in a 3 by 2 grid; the Store key appears only without a ride.
     */
    private fun library() {
        header("All games")
        deck.signal(demo)
        if (ride == null) deck.key("Store", 1320, 26, 520, 110, icon = "store") { openStore() }
        else deck.label(rideStatus(), 1300, 26, 540, 110, 36, true, center = true)
        if (apps.isEmpty()) deck.label(
            if (ride == null) "Visit the Store to install your first game." else "Save & end before installing games.",
            80, 358, 1760, 180, 46, true, center = true
        )
        // Ceiling division: 13 apps give 3 pages, and page 2 shows only the 13th app.
        val pages = maxOf(1, (apps.size + 5) / 6)
        page = page.coerceIn(0, pages - 1)
        val offset = page * 6
        // Columns step 600 px and rows 346 px: index 4 sits in column 1, row 1.
        apps.drop(offset).take(6).forEachIndexed { index, app ->
            deck.game(app, 80 + index % 3 * 600, 166 + index / 3 * 346, 560, 320, ride == null) { openGame(app) }
        }
        pager(pages)
    }

    /**
     * Uninstalled games go to the Store; guests launch at once, others first record their newest
     * workout.
     */
    private fun openGame(app: JSONObject) {
        if (!active || busy) return
        if (!app.optBoolean("installed")) return openStore()
        // The rider list is fetched only when no selected rider is known yet.
        if (guest) handoff(app, null)
        else if (profiles.has("selected")) checkPrevious(app)
        else request("profiles", JSONObject(), "Check rider") {
            profiles = it
            checkPrevious(app)
        }
    }

    /**
     * The newest workout before launch becomes priorWorkout for the comparison in loadMenu.
     */
    private fun checkPrevious(app: JSONObject) =
        request("history", JSONObject(), "Check last ride") { handoff(app, it.latestWorkout()) }

    /**
     * Hands control to the game, then starts its launch intent; on failure control is taken back
     * for Home.
     */
    private fun handoff(app: JSONObject, previousWorkout: String?) =
        request("handoff", JSONObject().put("appId", app.getString("appId")).put("launch", true), "Open ${app.getString("title")}") {
            screen = Screen.HOME
            // Guests and blank selections are not tracked, so their return skips the finished-ride
            // check.
            gameRider = profiles.optString("selected").takeIf { it.isNotBlank() && !guest }
            priorWorkout = previousWorkout
            // A package without a launch intent makes requireNotNull throw, which the failure path
            // handles like a failed start.
            runCatching {
                startActivity(requireNotNull(packageManager.getLaunchIntentForPackage(app.getString("packageName"))))
            }.onFailure {
                gameRider = null
                message("Could not open this game. Returning control to Home.")
                request("handoff", JSONObject().put("appId", HOME), "Take control") { reload() }
            }
        }

    /**
     * The Store is blocked during a ride; the current screen is remembered for returning.
     */
    private fun openStore() {
        if (busy) return
        if (ride != null) return message("Save & end before installing games.")
        storeReturn = screen
        store()
    }

    /**
     * Hands the screen to StoreScreen and stays busy, so polling stops until back returns.
     */
    private fun store() {
        if (ride != null) return show(Screen.HOME)
        val local = client ?: return
        screen = Screen.STORE
        busy = true
        main.removeCallbacks(poll)
        // Back applies only to the same client while still in the Store, so a stale callback after
        // a reconnect does nothing.
        backAction = {
            if (active && local === client && screen == Screen.STORE) {
                screen = storeReturn
                refreshAfterDelegate()
            }
        }
        // The same closure is both backAction and the Store's own return callback.
        StoreScreen(this, local, requireNotNull(backAction)).show()
    }

    /**
     * Hands the screen to RideHistory, opened at startWorkout when given; busy stops polling
     * meanwhile.
     */
    private fun history(startWorkout: String?) {
        val local = client ?: return
        screen = Screen.HISTORY
        detail = startWorkout
        busy = true
        main.removeCallbacks(poll)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        backAction = {
            if (active && local === client && screen == Screen.HISTORY) {
                screen = Screen.HOME
                detail = null
                // Leaving a guest's history dismisses the guest; others reload state.
                if (guest) profileChange("dismissGuest") else refreshAfterDelegate()
            }
        }
        RideHistory(this, local, guest, requireNotNull(backAction)).show(startWorkout)
    }

    /**
     * Takes the screen back and reloads, or defers the reload until a poll in flight replies.
     */
    private fun refreshAfterDelegate() {
        ownScreen()
        if (polling) afterPoll = ::reload else reload()
    }

    /**
     * Back key plus title along the top row, used by the sub-screens.
     */
    private fun header(title: String) {
        deck.key("Back", 80, 26, 246, 110, icon = "back") { onBackPressed() }
        deck.label(title, 364, 26, 308, 110, 52, true)
    }

    /**
     * No pager for a single page; Previous and Next are disabled at the ends.
     */
    private fun pager(pages: Int) {
        deck.pager(page, pages) { step -> if (!busy) show(screen, page + step) }
    }

    /**
     * Rider picker: without a profile there is no Back, only More; four riders per page in two
     * columns.
     */
    private fun riders() {
        if (profile == null) { deck.brand(); deck.signal(demo); deck.key("More", 1420, 26, 420, 110, icon = "more") { go(Screen.MORE) } }
        else {
            header("Riders"); deck.label(profile?.optString("name").orEmpty(), 694, 26, 528, 110, 40, true)
            if (!guest) deck.key("Edit current rider", 1260, 26, 580, 110, icon = "settings") { go(Screen.EDIT) }
        }
        deck.label("Who’s riding?", 80, 164, 1760, 96, 70, true)
        deck.key("Add rider", 80, 296, 860, 148, KeyStyle.ORANGE, "guest", 48) { go(Screen.CREATE) }
        deck.key(if (guest) "Dismiss guest" else "Ride as Guest", 980, 296, 860, 148, KeyStyle.DARK, "bike", 48) { if (!busy) profileChange(if (guest) "dismissGuest" else "guest") }
        deck.label("Guest rides and game saves are temporary.", 80, 451, 1760, 72, 33, color = Nordic.dim)

        val riders = profiles.optJSONArray("riders") ?: JSONArray()
        // Ceiling division: 5 riders give 2 pages, the second showing one key.
        val pages = maxOf(1, (riders.length() + 3) / 4)
        page = page.coerceIn(0, pages - 1)
        val offset = page * 4
        // Bounds the loop to the riders left on this page.
        for (index in 0 until minOf(4, riders.length() - offset)) {
            val rider = riders.getJSONObject(offset + index)
            val id = rider.getString("rider")
            val selected = id == profiles.optString("selected")
            deck.key(rider.getString("name"), 80 + index % 2 * 900, 544 + index / 2 * 152, 860, 130, icon = if (selected) "check" else "switch", size = 42) {
                // Tapping the selected rider just goes Home; any other rider is selected on the
                // server.
                if (selected) go(Screen.HOME) else if (!busy) profileChange("select", JSONObject().put("rider", id))
            }
        }
        pager(pages)
    }

    /**
     * Shared form for Add and Edit; editing needs the selected rider to exist and match the
     * current profile name.
     */
    private fun editor() {
        val editing = screen == Screen.EDIT
        val selected = profiles.optString("selected")
        val riders = profiles.optJSONArray("riders") ?: JSONArray()
        // Finds the selected rider's entry in the list by its id.
        val target = if (editing) (0 until riders.length()).asSequence().map { riders.getJSONObject(it) }.firstOrNull { it.optString("rider") == selected } else null
        // A guest, blank selection, missing rider or name mismatch sends the user back to Riders.
        if (editing && (guest || selected.isBlank() || target == null || target.optString("name") != profile?.optString("name"))) {
            message("Choose a rider again before editing.")
            return show(Screen.RIDERS)
        }
        header(if (editing) "Edit rider" else "Add rider")
        val name = target?.optString("name").orEmpty()
        if (editing) deck.label(name, 708, 26, 1132, 110, 42, true).maxLines = 2
        deck.riderForm(target) { args ->
            if (busy) return@riderForm
            if (editing) profileChange("edit", args.put("rider", selected)) else profileChange("create", args)
        }
        if (editing) deck.key("Delete rider", 80, 852, 460, 134) {
            if (busy) return@key
            confirm("Delete $name?", "This permanently removes this rider’s workouts, weekly credit and game saves.", "Delete rider") {
                profileChange("deleteRider", JSONObject().put("rider", selected))
            }
        }
    }

    /**
     * Any rider change resets to Home at page 0 with no history detail, then reloads state.
     */
    private fun profileChange(op: String, args: JSONObject = JSONObject()) {
        // Create and edit share a task label; any other op, including select and guest, is labeled
        // as a rider switch.
        request(op, args, when (op) { "create" -> "Save rider"; "edit" -> "Save rider"; "deleteRider" -> "Delete rider"; "dismissGuest" -> "Dismiss guest"; else -> "Switch rider" }) {
            page = 0; screen = Screen.HOME; detail = null; reload()
        }
    }

    /**
     * Short ride status for the top-right corner; no ride reads as not recording.
     */
    private fun rideStatus() = when (ride?.optString("state")) {
        "recording" -> "Ride recording"
        "paused" -> "Ride paused"
        "interrupted" -> "Ride recovered"
        else -> "Not recording"
    }

    /**
     * Demo toggle, rider and Store keys, all disabled during a ride, and exit keys along the
     * bottom row.
     */
    private fun more() {
        header("More"); deck.signal(demo); deck.label(rideStatus(), 1310, 26, 530, 110, 36, true, center = true)
        deck.lcd(80, 176, 1760, 244)
        deck.label(if (demo) "Demo  ·  Simulated readings" else "Live bike monitor", 132, 204, 1110, 84, 52, true, color = Nordic.paper)
        deck.label(when {
            ride != null -> "Save & end to change inputs or riders."
            else -> "Demo uses simulated bike data and earns no fitness credit."
        }, 132, 292, 1120, 76, 34, color = Nordic.lcdDim)
        // The toggle sends the opposite of the current demo flag and returns Home.
        deck.key(if (demo) "Use real bike" else "Enable demo", 1292, 238, 478, 126, if (demo) KeyStyle.ORANGE else KeyStyle.LIGHT, enabled = ride == null) {
            if (!busy) request("demo", JSONObject().put("enabled", !demo), "Change bike input") { screen = Screen.HOME; reload() }
        }
        deck.key(if (profile == null || guest) "Choose rider" else "Edit rider", 80, 462, 860, 128, icon = "guest", enabled = ride == null) { go(if (profile != null && !guest) Screen.EDIT else Screen.RIDERS) }
        deck.key("Store", 980, 462, 860, 128, icon = "store", enabled = ride == null) { openStore() }
        deck.label("Exit options", 80, 632, 1760, 78, 50, true)
        deck.label(if (ride == null) "Choose your launcher or open Android settings." else "Leaving Nordic OS keeps this workout open.", 80, 712, 1760, 62, 34)
        // The console shell key appears only when its package has a launch intent.
        val shell = packageManager.getLaunchIntentForPackage("com.elteren.shell")
        // With the shell key three 560 px keys sit at x 80, 680 and 1280; without it two 860 px
        // keys sit at 80 and 980.
        val width = if (shell == null) 860 else 560
        if (shell != null) deck.key("Console Shell", 80, 830, width, 134, icon = "terminal") { launch(shell) }
        deck.key("Home settings", if (shell == null) 80 else 680, 830, width, 134, icon = "home") { launch(Intent(Settings.ACTION_HOME_SETTINGS)) }
        settingsKey(width)
    }

    /**
     * Right-aligned so it ends at x 1840: width 560 starts it at 1280.
     */
    private fun settingsKey(width: Int = 560) {
        deck.key("Android settings", 1840 - width, 830, width, 134, icon = "settings") { launch(Intent(Settings.ACTION_SETTINGS)) }
    }

    /**
     * A missing settings screen or app shows a toast instead of crashing.
     */
    private fun launch(intent: Intent) { runCatching { startActivity(intent) }.onFailure { message("Unavailable on this console.") } }

    /**
     * Confirmation panel; Cancel goes through onBackPressed, which runs backAction to redraw the
     * previous screen and page.
     */
    private fun confirm(title: String, note: String, action: String, accepted: () -> Unit) {
        ownScreen()
        // Screen and page are read when Back runs, so the screen that was open before confirmation
        // is drawn again.
        backAction = { show(screen, page) }
        deck.brand()
        deck.lcd(80, 200, 1760, 380)
        deck.label(title, 144, 220, 1620, 184, if (title.length > 40) 48 else 60, true, Nordic.paper).maxLines = 2
        deck.label(note, 144, 402, 1620, 126, 40, color = Nordic.lcdDim).maxLines = 2
        // Both keys ignore taps while a request is pending.
        deck.key("Cancel", 80, 646, 860, 146, icon = "back") { if (!busy) onBackPressed() }
        deck.key(action, 980, 646, 860, 146, KeyStyle.ORANGE) { if (!busy) accepted() }
    }

    /**
     * Back is handled here because the activity uses the platform's onBackPressed.
     */
    @Deprecated("Native API 22 back navigation")
    override fun onBackPressed() {
        // Busy blocks Back, except in History and Store, which stay busy while showing and need
        // Back to return.
        if (!active || (busy && screen != Screen.HISTORY && screen != Screen.STORE)) return
        // A pending backAction wins over screen-based navigation.
        backAction?.let { action -> return action() }
        when (screen) {
            Screen.HOME -> go(Screen.MORE)
            Screen.RIDERS -> go(if (profile == null) Screen.MORE else Screen.HOME)
            Screen.EDIT, Screen.CREATE -> go(Screen.RIDERS)
            else -> go(Screen.HOME)
        }
    }

    /**
     * True when a FitPro bike is attached and this app lacks USB permission for it.
     */
    private fun needsBikePermission(): Boolean {
        val device = fitProDevice(this) ?: return false
        return !(getSystemService(USB_SERVICE) as UsbManager).hasPermission(device)
    }

    /**
     * Asks Android for USB permission for the attached FitPro bike; BikeSource's retry picks it up.
     */
    private fun requestBikePermission() {
        val device = fitProDevice(this) ?: return
        val intent = Intent("$packageName.USB_PERMISSION").setPackage(packageName)
        (getSystemService(USB_SERVICE) as UsbManager).requestPermission(
            device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE),
        )
    }

    /**
     * Long toast for short notices that leave the screen unchanged.
     */
    private fun message(text: String) { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }
}
