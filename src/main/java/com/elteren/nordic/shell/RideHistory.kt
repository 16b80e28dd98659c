/*
 * Builds a full-screen browser for saved workouts fetched through a NordicClient: a paged workout
 * listing that can be filtered by app, a per-workout breakdown made of activity cards, a paged
 * marks table, and a delete confirmation. Every screen starts with screen(), which clears the
 * shared scene and sets the back action. load() then makes a client call and passes the reply to a
 * render lambda that fills the screen's content column. Navigation rebuilds screens from closures
 * that capture what is needed to come back: the Page chain, the scroll offset and the filter. The
 * closed and deleting flags gate the back key, every key press and late replies; show() resets
 * them and attaches the viewport, and done() calls onDone at most once per show().
 */
package com.elteren.nordic.shell

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.elteren.nordic.sdk.NordicClient
import com.elteren.nordicui.KeyStyle
import com.elteren.nordicui.Nordic
import com.elteren.nordicui.NordicIcon
import com.elteren.nordicui.NordicKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * When guest is true, the listing is skipped and neither the app filter nor deletion is offered.
 * onDone is called only through done().
 */
internal class RideHistory(
    private val activity: Activity,
    private val client: NordicClient,
    private val guest: Boolean,
    private val onDone: () -> Unit
) {
    /**
     * Holds everything needed to rebuild a listing screen: the optional app filter, the page, and
     * the scroll offset to restore once the rows are laid out again.
     */
    private data class Listing(val app: AppFilter? = null, val page: Page = Page(), val scroll: Int = 0)
    private data class AppFilter(val id: String, val title: String)
    /**
     * Pages form a chain back to the first page, so the pager's Previous key reopens the exact
     * earlier offset instead of recomputing it. For example, pages of 20 give offsets 0, 20 and
     * 40, and the page at 40 points back to the page at 20.
     */
    private class Page(val offset: Int = 0, val previous: Page? = null) {
        fun next(count: Int) = Page(offset + count, this)
    }

    /**
     * Set by done() and cleared by show(). While it is true, keys, the back key and late replies
     * do nothing.
     */
    private var closed = false
    /**
     * True while a deleteWorkout call is pending. It blocks the back key and every key, so the
     * user cannot navigate away in the middle of a delete.
     */
    private var deleting = false
    /**
     * Replaced on every screen() call, so the hardware back key always follows the screen
     * currently shown.
     */
    private var back: () -> Unit = { done() }

    /**
     * Root column holding the header row and the scroll area. It is emptied and refilled for every
     * screen.
     */
    private val scene = column()
    private val viewport = object : FrameLayout(activity) {
        init {
            isFocusableInTouchMode = true
            // Always lay out left to right, whatever the locale.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFFE3E1D8.toInt(), Nordic.enamel, 0xFFD0CEC4.toInt())
            )
            addView(scene)
        }

        // The scene is laid out 1920 px wide and scaled to fit the screen width.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            // Clamping the width to at least 1 keeps the scale above zero, so dividing the height
            // by it stays finite.
            val scale = width.coerceAtLeast(1) / 1920f
            // Scaling around the top-left corner keeps the scaled scene aligned with the frame's
            // origin; the default pivot is the view's center.
            scene.pivotX = 0f
            scene.pivotY = 0f
            scene.scaleX = scale
            scene.scaleY = scale
            scene.measure(
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((height / scale).toInt(), MeasureSpec.EXACTLY)
            )
            setMeasuredDimension(width, height)
        }

        // Back is consumed on both down and up but acts only on an uncanceled release, so one
        // press triggers back() once. Nothing happens while the screen is closed or a deletion is
        // pending.
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (event.keyCode != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled && !closed && !deleting) back()
            return true
        }
    }

    /**
     * Resetting both flags lets one instance be shown again after done(). A non-null workout opens
     * its breakdown directly with no listingBack, so back and Done both exit from there.
     */
    fun show(workout: String? = null) {
        closed = false
        deleting = false
        // A guest has no listing to browse, so without a workout the screen closes at once.
        if (guest && workout == null) return done()
        activity.setContentView(viewport)
        if (workout == null) history() else detail(workout)
    }

    /**
     * Idempotent: only the first call after show() reaches onDone.
     */
    private fun done() {
        if (closed) return
        closed = true
        onDone()
    }

    /**
     * Returns the empty content column inside a fresh ScrollView. With goBack null there is no
     * back key, and the hardware back key exits. The back key is 234 px wide for "Back" and 340 px
     * for longer labels such as "All workouts".
     */
    private fun screen(
        title: String,
        goBack: (() -> Unit)? = null,
        backLabel: String = "Back"
    ): LinearLayout {
        // This is set before any data loads, so back works even while the screen still shows its
        // loading text.
        back = goBack ?: { done() }
        scene.removeAllViews()
        scene.setPadding(Nordic.margin, 36, Nordic.margin, 0)
        scene.addView(row().apply {
            if (goBack != null) addView(key(backLabel) { goBack() }, if (backLabel == "Back") 234 else 340, 110)
            addView(text(title, 62, bold = true).apply {
                setPadding(if (goBack == null) 0 else 36, 0, 24, 0)
            }, stretch())
            addView(key("Done", KeyStyle.ORANGE) { done() }, 244, 110)
        })
        val content = column().apply { setPadding(0, 20, 0, 48) }
        scene.addView(
            ScrollView(activity).apply { addView(content, MATCH_PARENT, WRAP_CONTENT) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        )
        // Focus must sit on the viewport so its dispatchKeyEvent receives the back key.
        viewport.requestFocus()
        return content
    }

    /**
     * A scroll offset can only be applied after the content has been laid out at its full height.
     * The listener removes itself so the offset is applied just once. An offset of 0 or less needs
     * nothing, because a new ScrollView starts at the top.
     */
    private fun restoreScroll(content: LinearLayout, y: Int) {
        if (y <= 0) return
        content.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int
            ) {
                content.removeOnLayoutChangeListener(this)
                (content.parent as ScrollView).scrollTo(0, y)
            }
        })
    }

    /**
     * An unfiltered listing has no back key, so back exits. A filtered listing's back reopens the
     * first unfiltered page.
     */
    private fun history(list: Listing = Listing()) {
        val filtered = list.app != null
        val content = if (filtered) screen("Activity history", { history() }, "All workouts")
        else screen("Ride history")
        // The server pages by offset. appId is sent only for a filtered listing.
        val arguments = JSONObject().put("offset", list.page.offset)
        if (filtered) arguments.put("appId", list.app.id)
        load(content, "history", arguments, "load history") { result ->
            val workouts = result.getJSONArray("items")
            val scroll = content.parent as ScrollView
            val title = list.app?.title ?: "All workouts"
            val summary = text(title, 40, bold = true)
            content.addView(row().apply {
                addView(summary, stretch())
                if (!filtered && workouts.length() > 0) {
                    addView(text("Open a workout to filter by app", 29, color = Nordic.dim))
                }
            })
            // Prefix the rider's name once the profile arrives, if this screen is still shown.
            client.call("state", JSONObject()) { state ->
                val name = state.optJSONObject("profile")?.optString("name")
                // After screen() clears the scene, a detached view's root is no longer the
                // viewport's root. Comparing roots drops a name that arrives after the user has
                // left this listing.
                if (!name.isNullOrBlank() && !closed && summary.rootView == viewport.rootView) {
                    summary.text = "$name   ·   $title"
                }
            }
            if (workouts.length() == 0) {
                content.block(text(
                    if (filtered) "No activities here for this app." else "No workouts here yet. Save a ride to see it here.",
                    36
                ))
            }
            for (index in 0 until workouts.length()) {
                val item = workouts.getJSONObject(index)
                val workout = item.getString("workout")
                // Filtered listings point at a single activity of the workout.
                val sourcePart = if (filtered) item.getInt("part") else null
                // The server label is used first. A blank label falls back to the filter's title,
                // then to "Workout".
                val app = item.optString("label").ifBlank { list.app?.title ?: "Workout" }
                val date = start(item) +
                    if (sourcePart == null) "" else "   ·   Activity $sourcePart"
                // Without the precise flag, a duration between 1 and 999 ms reads "<1 s" instead
                // of "0:00".
                val active = time(item.optLong("activeMs"), false)
                val elapsed = time(item.optLong("elapsedMs"), false)
                val entry = row().apply {
                    setPadding(36, 16, 36, 16)
                    addView(column().apply {
                        addView(text(date, 28, color = Nordic.dim))
                        addView(text(app, 40, bold = true, maxLines = 2))
                    }, stretch())
                    addView(reading("ACTIVE", active), 290, WRAP_CONTENT)
                    addView(reading("ELAPSED", elapsed), 290, WRAP_CONTENT)
                    addView(NordicIcon(activity, "next"), 48, 48)
                }
                val rowKey = NordicKey(activity).apply {
                    addView(entry, MATCH_PARENT, WRAP_CONTENT)
                    contentDescription = "$date, $app, $active active, $elapsed elapsed"
                    setOnClickListener {
                        // Drops taps on rows that are no longer visible or that belong to a closed
                        // screen.
                        if (closed || !isShown) return@setOnClickListener
                        // The current scroll offset is stored in the returned listing, so coming
                        // back from the detail screen reopens the same page at the same position.
                        val returned = list.copy(scroll = scroll.scrollY)
                        detail(workout, sourcePart, listingBack = { history(returned) })
                    }
                }
                content.block(rowKey)
            }
            // The count of rows received sets the next offset; for example, page offset 20 with 20
            // rows gives 40.
            pager(content, list.page, workouts.length(), result.optBoolean("more"),
                if (filtered) "activities" else "workouts") {
                // A new page always opens at the top.
                history(list.copy(page = it, scroll = 0))
            }
            restoreScroll(content, list.scroll)
        }
    }

    /**
     * With part set, the screen shows only that activity and searches forward page by page until
     * it is found. listingBack is where the back key goes, and listingScroll is restored once the
     * reply has rendered.
     */
    private fun detail(
        workout: String,
        part: Int? = null,
        page: Page = Page(),
        listingBack: (() -> Unit)? = null,
        listingScroll: Int = 0
    ) {
        val content = screen(
            title = when {
                guest -> "Guest ride"
                part != null -> "Activity details"
                else -> "Ride breakdown"
            },
            goBack = listingBack
        )
        // The text tells a guest what pressing Done will discard.
        if (guest) {
            content.addView(text(
                "Done clears this guest ride and guest game saves.", 32,
                bold = true
            ))
        }
        val body = column().also { content.addView(it) }
        // Records the breakdown's current scroll, so back from the marks screen rebuilds the same
        // part and page at the same position.
        val openMarks: (Int, String) -> Unit = { activityPart, label ->
            val scroll = (content.parent as ScrollView).scrollY
            allMarks(
                workout,
                activityPart,
                label,
                listingBack = { detail(workout, part, page, listingBack, scroll) }
            )
        }
        val arguments = JSONObject().put("workout", workout).put("offset", page.offset)
        load(body, "detail", arguments, "load the workout") { result ->
            restoreScroll(content, listingScroll)
            val records = result.getJSONArray("parts")
            val more = result.optBoolean("more")
            if (part != null) {
                val activities = (0 until records.length()).map { records.getJSONObject(it) }
                val selected = activities.firstOrNull { it.optInt("part") == part }
                // The wanted activity may be on a later page.
                if (selected == null && more && records.length() > 0) {
                    // Each hop re-runs the whole detail screen at the next offset. The search
                    // stops when the activity is found, when the server reports no more pages, or
                    // when a page comes back empty.
                    detail(workout, part, page.next(records.length()), listingBack, 0)
                    return@load
                }
                body.addView(row().apply {
                    addView(text(start(result), 36, bold = true), stretch())
                    addView(key("View full workout") {
                        // Back from the full workout returns to this single activity on the page
                        // where it was found.
                        detail(workout, null, Page(), listingBack = { detail(workout, part, page, listingBack, 0) }, listingScroll = 0)
                    }, 424, 104)
                })
                // Reached when every page has been searched without a match.
                if (selected == null) body.block(text(
                    "This activity is unavailable.", 36
                ))
                else activityCard(body, selected, openMarks, filteredDepth = true)
                return@load
            }
            val demo = result.optBoolean("demo")
            body.addView(text(
                "${start(result)}${if (demo) "   ·   Demo, no fitness credit" else ""}",
                36, bold = true
            ))
            val elapsed = result.getLong("elapsedMs")
            val paused = result.getLong("pausedMs")
            val coverage = result.getLong("coverageMs")
            // Time not covered by pauses or readings counts as a signal gap. Example: 600000 ms
            // elapsed, 60000 paused and 500000 covered give 40000 ms, shown as 0:40. The result is
            // clamped at zero if pauses plus coverage exceed the elapsed time.
            val signalGaps = (elapsed - paused - coverage).coerceAtLeast(0)
            body.block(row().apply {
                background = surface(Nordic.lcd)
                setPadding(36, 28, 36, 28)
                addView(reading("ACTIVE", time(result.getLong("activeMs")), lcd = true), stretch())
                addView(reading("ELAPSED", time(elapsed), lcd = true), stretch())
                addView(reading("PAUSED", time(paused), lcd = true), stretch())
                // Demo rides get no signal-gap reading.
                if (!demo) addView(reading("SIGNAL GAPS", time(signalGaps), lcd = true), stretch())
            })
            body.block(text(
                "Between activities   ·   ${time(result.getLong("betweenMs"))} active",
                30, color = Nordic.dim
            ))
            if (records.length() == 0) body.block(text(
                "No activities on this page.", 34
            ))
            for (offset in 0 until records.length()) {
                activityCard(body, records.getJSONObject(offset), openMarks)
            }
            // Changing pages drops the part filter and starts at the top.
            pager(body, page, records.length(), more, "activities") {
                detail(workout, null, it, listingBack, 0)
            }
            // Guests never get the delete control.
            if (!guest) deleteControl(body, workout, start(result), page, listingBack)
        }
    }

    /**
     * Appends one activity's card to destination. filteredDepth hides the filter key when the card
     * is already shown inside a single-activity view.
     */
    private fun activityCard(
        destination: LinearLayout,
        item: JSONObject,
        openMarks: (Int, String) -> Unit,
        filteredDepth: Boolean = false
    ) {
        val part = item.getInt("part")
        val label = item.getString("label")
        val app = AppFilter(item.getString("appId"), item.getString("title"))
        // A missing or unknown input mode reads as Manual.
        val mode = when (item.optString("inputMode")) {
            "bike" -> "Bike"
            "simulated" -> "Simulated"
            "mixed" -> "Bike + simulated"
            else -> "Manual"
        }
        val outcome = when (item.optString("outcome")) {
            "completed" -> "Completed"
            "interrupted" -> "Interrupted"
            "open" -> "In progress"
            "retired" -> "Retired"
            else -> "Outcome unavailable"
        }
        val mediaLine = "$outcome   ·   $mode"
        val card = column().apply {
            background = surface(Nordic.paper)
            setPadding(36, 28, 36, 28)
            addView(row().apply {
                addView(column().apply {
                    // A label that just repeats the app title gets the activity number instead.
                    val isDefault = label == app.title || label.startsWith("${app.title} · ")
                    val detailLine = if (isDefault) "Activity $part"
                    else "$part   /   ${app.title}"
                    addView(text(
                        detailLine, 30, bold = true,
                        color = Nordic.dim, maxLines = 3
                    ))
                    addView(text(label, 44, bold = true, maxLines = 5))
                    addView(text(mediaLine, 28, color = Nordic.dim, maxLines = 1))
                }, stretch())
                addView(reading("ACTIVE", time(item.getLong("activeMs"))), 280, WRAP_CONTENT)
                addView(reading("ELAPSED", time(item.getLong("elapsedMs"))), 280, WRAP_CONTENT)
                // Guests and app-filtered views don't offer the filter.
                if (!guest && !filteredDepth) {
                    // Opens the first page of this app's history; its back key leads to the
                    // unfiltered listing.
                    addView(key("Filter by app") { history(Listing(app)) }, 310, 104)
                }
            })
            // The "result" key alone decides whether the line appears. Any shape that official()
            // rejects is shown as "Unavailable".
            if (item.has("result")) {
                val result = official(item.optJSONObject("result"))
                block(text(
                    "Official result    ·    ${result ?: "Unavailable"}", 33, bold = true, maxLines = Int.MAX_VALUE
                ))
            }
            val markers = item.getJSONArray("markers")
            if (markers.length() > 0) marks(this, markers)
            // A card shows only the markers included in its item. The full, paged list opens on
            // its own screen.
            if (item.optBoolean("moreMarkers")) {
                block(key("View all marks") { openMarks(part, label) })
            }
        }
        destination.block(card)
    }

    /**
     * Shows every marker of one activity, paged. listingBack comes from openMarks and restores the
     * breakdown the user came from.
     */
    private fun allMarks(
        workout: String,
        part: Int,
        label: String,
        page: Page = Page(),
        listingBack: (() -> Unit)? = null
    ) {
        val content = screen(
            "Activity $part   ·   Marks",
            listingBack
        )
        val arguments = JSONObject().put("workout", workout).put("part", part).put("offset", page.offset)
        load(content, "markers", arguments, "load marks") { result ->
            val markers = result.getJSONArray("items")
            content.addView(text(label, 38, bold = true, maxLines = 3))
            marks(content, markers)
            pager(content, page, markers.length(), result.getBoolean("more"), "marks") {
                allMarks(workout, part, label, it, listingBack)
            }
        }
    }

    /**
     * Adds a three-column table: a fixed header, then one line per marker. The last two columns
     * have fixed widths, 380 and 370 px, so they line up across rows.
     */
    private fun marks(destination: LinearLayout, markers: JSONArray) {
        fun line(first: String, second: String, third: String, header: Boolean = false): LinearLayout {
            val size = if (header) 26 else 31
            val color = if (header) Nordic.dim else Nordic.ink
            return row().apply {
                setPadding(0, 8, 0, 8)
                addView(text(first, size, bold = header, color = color, maxLines = 3), stretch())
                addView(text(second, size, bold = header, color = color), 380, WRAP_CONTENT)
                addView(text(third, size, bold = true, color = color), 370, WRAP_CONTENT)
            }
        }
        destination.block(line("MARK", "WORKOUT CLOCK", "OFFICIAL DURATION", header = true))
        for (index in 0 until markers.length()) {
            val marker = markers.getJSONObject(index)
            // A marker with a null duration shows a dash instead of a time.
            val duration =
                if (marker.isNull("durationMs")) "—"
                else time(marker.getLong("durationMs"), precise = true)
            destination.addView(line(
                "${marker.getInt("marker")}   ·   ${marker.getString("label")}",
                time(marker.getLong("elapsedMs"), precise = true),
                duration,
                header = false
            ))
        }
    }

    /**
     * Reads the session state into its own holder, so a loading message or error stays inside that
     * block instead of replacing the whole breakdown.
     */
    private fun deleteControl(
        destination: LinearLayout,
        workout: String,
        date: String,
        page: Page,
        listingBack: (() -> Unit)?
    ) {
        val holder = column()
        destination.block(holder, top = 40)
        load(holder, "state", JSONObject(), "check workout status") { status ->
            // A workout that is still being ridden can't be deleted.
            if (status.optJSONObject("ride")?.optString("workout") == workout) {
                holder.addView(text(
                    "This workout is still open.", 30
                ))
                return@load
            }
            val account = status.optJSONObject("profile")
            // A missing profile, or one without a guest flag, is treated as a guest, and no delete
            // key is shown.
            if (account == null || account.optBoolean("guest", true)) return@load
            val review = key("Delete workout") {
                // Keeping the workout rebuilds the breakdown at the same page, without any part
                // filter.
                val retain = { detail(workout, page = page, listingBack = listingBack) }
                // The confirmation is a full screen whose back action is "keep", so the back key
                // never deletes.
                val dialog = screen("Delete this workout?", retain)
                dialog.block(text(date, 42, bold = true))
                dialog.block(text(
                    "This permanently removes the entire workout, all its activities, results, marks, bike readings and weekly credit. Game progress and other riders are unaffected.",
                    36, maxLines = 5
                ))
                val actions = row()
                dialog.block(actions, top = 48)
                actions.addView(key("Keep workout", KeyStyle.DARK, retain), 400, 112)
                actions.addView(key("Delete workout") {
                    // A new id is made for each press of the delete key. A Retry from load()
                    // resends the same arguments, and therefore the same id.
                    val deleteArguments = JSONObject()
                        .put("workout", workout)
                        .put("id", UUID.randomUUID().toString())
                    load(actions, "deleteWorkout", deleteArguments, "confirm deletion") {
                        // A workout opened directly through show(workout) closes after deletion.
                        // Otherwise the user lands on the first unfiltered listing page.
                        if (listingBack == null) done() else history()
                    }
                }, 400, 112)
            }
            holder.addView(review, 400, 108)
        }
    }

    /**
     * Clears content, shows a progress line, and calls the client. The progress view acts as a
     * token for this request: if the screen was rebuilt or the load restarted, the progress view
     * is no longer a child of content, and the reply is dropped.
     */
    private fun load(
        content: LinearLayout,
        operation: String,
        arguments: JSONObject,
        action: String,
        render: (JSONObject) -> Unit
    ) {
        content.removeAllViews()
        // Only deletion sets deleting, which blocks every key and the back key until the reply is
        // accepted.
        val destructive = operation == "deleteWorkout"
        if (destructive) deleting = true
        val progress = text(
            if (destructive) "Deleting…" else "Loading…", 30, color = Nordic.dim
        )
        content.addView(progress)
        client.call(operation, arguments) { result ->
            // Ignore replies that arrive after this screen was closed or replaced.
            if (closed || activity.isFinishing || activity.isDestroyed || viewport.parent == null ||
                progress.parent != content || progress.rootView != viewport.rootView
            ) return@call
            // Cleared only for an accepted reply; show() also resets it.
            if (destructive) deleting = false
            content.removeAllViews()
            // Any "error" key, even an empty one, counts as a failure.
            val error = result.optString("error").takeIf { result.has("error") }
            when (error) {
                // Session-ending errors offer no Retry and point the user to Done. Other errors
                // get a Retry that reruns the same call with the same arguments into the same
                // content.
                null -> render(result)
                "Disconnected", "ProfileChanged", "Timeout" -> content.addView(text(
                    "Couldn't $action. The session ended. Tap Done to return Home.",
                    32, maxLines = 2
                ))
                else -> content.addView(row().apply {
                    addView(text(
                        "Couldn't $action.  $error", 32, maxLines = 2
                    ), stretch())
                    addView(key("Retry") { load(content, operation, arguments, action, render) }, 260, 104)
                }, MATCH_PARENT, WRAP_CONTENT)
            }
        }
    }

    /**
     * Shows nothing when the listing has only one page. Next appears only when the server reports
     * more and this page had rows, because next(0) would repeat the same offset. The empty
     * stretching view keeps Next at the right edge when there is no Previous.
     */
    private fun pager(
        destination: LinearLayout,
        page: Page,
        count: Int,
        more: Boolean,
        noun: String,
        openPage: (Page) -> Unit
    ) {
        if (page.previous == null && !more) return
        destination.block(row().apply {
            page.previous?.let {
                addView(key("Previous $noun") { openPage(it) }, 410, 104)
            }
            addView(View(activity), stretch())
            if (more && count > 0) {
                addView(key("Next $noun", KeyStyle.DARK) { openPage(page.next(count)) }, 410, 104)
            }
        })
    }

    /**
     * Returns null for any result that does not match the expected shape exactly. Example:
     * {"metrics":[{"label":"Time","value":65432,"unit":"ms"}]} gives "Time  1:05.432".
     */
    private fun official(result: JSONObject?): String? {
        if (result == null) return null
        val metrics = result.optJSONArray("metrics") ?: return null
        // Only a result made of metrics alone, each well formed, is shown.
        if (result.length() != 1 || metrics.length() == 0) return null
        return List(metrics.length()) { index ->
            val metric = metrics.optJSONObject(index) ?: return null
            val label = metric.opt("label") as? String ?: return null
            val rawValue = metric.opt("value")
            // A metric must have exactly three keys, a string label of 1 to 80 code points with no
            // control characters, and an Int or Long value. Decimals and strings are rejected.
            if (metric.length() != 3 || label.isBlank() ||
                label.any(Char::isISOControl) || label.codePointCount(0, label.length) > 80 ||
                rawValue !is Int && rawValue !is Long
            ) return null
            val integer = (rawValue as Number).toLong()
            // Negative values are rejected for every unit.
            if (integer < 0) return null
            // A rank must be at least 1 and is shown as, for example, "#3". Any unit other than
            // ms, rank or count rejects the whole result.
            val value = when (metric.optString("unit")) {
                "ms" -> time(integer, precise = true)
                "rank" -> integer.takeIf { it > 0 }?.let { "#$it" } ?: return null
                "count" -> integer.toString()
                else -> return null
            }
            "$label  $value"
        }.joinToString(separator = "     ·     ")
    }

    /**
     * Formats the start in the fixed UTC offset recorded with the ride, not in the device's zone.
     * Example: offsetMinutes −300 renders the time at UTC−5. Locale.US fixes the day and month
     * names.
     */
    private fun start(item: JSONObject): String {
        val offset = item.getInt("offsetMinutes")
        val format = SimpleDateFormat("EEE, MMM d, yyyy   ·   h:mm a", Locale.US).apply {
            timeZone = SimpleTimeZone(offset * 60_000, "Ride start")
        }
        return format.format(Date(item.getLong("startUtcMs")))
    }

    /**
     * Formats as m:ss, or h:mm:ss from an hour up, with ".mmm" added when precise. Examples: 65000
     * gives 1:05, 3725000 gives 1:02:05, and precise 500 gives 0:00.500.
     */
    private fun time(milliseconds: Long, precise: Boolean = false): String {
        // A nonzero duration under a second must not read as zero.
        if (!precise && milliseconds in 1L until 1_000L) return "<1 s"
        val seconds = milliseconds / 1_000
        val minutes = seconds / 60
        val hours = if (minutes >= 60) "${minutes / 60}:" else ""
        // Minutes are padded to two digits only when an hours part comes before them.
        return "$hours${(minutes % 60).toString().padStart(if (hours.isEmpty()) 1 else 2, '0')}:${(seconds % 60).toString().padStart(2, '0')}" +
            if (precise) ".${(milliseconds % 1_000).toString().padStart(3, '0')}" else ""
    }

    /**
     * Stacks a small label over a large value. The lcd form is larger, uses colors for dark panels
     * and sets ACTIVE apart from the other readings.
     */
    private fun reading(label: String, value: String, lcd: Boolean = false): LinearLayout =
        column().apply {
            addView(text(label, 26, bold = true, color = if (lcd) Nordic.lcdDim else Nordic.dim).apply { letterSpacing = .07f })
            addView(text(
                value,
                if (lcd) 68 else 44,
                bold = true,
                color = when {
                    !lcd -> Nordic.ink
                    label == "ACTIVE" -> -40929
                    else -> Nordic.paper
                }
            ))
        }

    /**
     * Wraps Nordic.text. Text is limited to one line unless a caller asks for more.
     */
    private fun text(value: String, size: Int, bold: Boolean = false, color: Int = Nordic.ink, maxLines: Int = 1) =
        Nordic.text(activity, value, size.toFloat(), bold, color).apply { this.maxLines = maxLines }

    /**
     * Every key ignores taps while the screen is closed, a deletion is pending, or the key is not
     * shown. The label also serves as the key's accessibility description.
     */
    private fun key(
        label: String,
        style: KeyStyle = KeyStyle.LIGHT,
        action: () -> Unit
    ) = NordicKey(activity, style).apply {
        addView(text(
            label, 34, bold = true,
            color = if (style == KeyStyle.DARK) Nordic.paper else Nordic.ink
        ).apply { gravity = Gravity.CENTER }, MATCH_PARENT, MATCH_PARENT)
        contentDescription = label
        setOnClickListener { if (!closed && !deleting && isShown) action() }
    }

    private fun surface(color: Int): GradientDrawable =
        GradientDrawable().apply { setColor(color); cornerRadius = 28f }

    private fun row(): LinearLayout = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun column(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }

    private fun stretch() = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)

    /**
     * Adds a full-width child with a top margin, 20 px by default, to space the blocks of a
     * column.
     */
    private fun LinearLayout.block(child: View, top: Int = 20) {
        addView(child, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = top })
    }
}
