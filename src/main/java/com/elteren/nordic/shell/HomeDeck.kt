/*
 * Builds a home screen by placing every view at absolute pixel coordinates inside one FrameLayout.
 * It offers helpers for text, dark panels, keys, game tiles and live readouts. A live readout
 * stores a closure in meters, and update(state) runs all of them against one JSON state so their
 * text follows the "bike" and "ride" objects. Callers rebuild the screen by calling reset, then
 * the section builders such as brand, signal, start, week, game, monitor or rideDisplay, then
 * update repeatedly.
 */
package com.elteren.nordic.shell

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.elteren.nordicui.GameCard
import com.elteren.nordicui.KeyStyle
import com.elteren.nordicui.Nordic
import com.elteren.nordicui.NordicDigits
import com.elteren.nordicui.NordicIcon
import com.elteren.nordicui.NordicKey
import com.elteren.nordicui.nordicDisc
import java.util.Locale
import kotlin.math.min
import org.json.JSONObject

class HomeDeck(context: Context) : FrameLayout(context) {
    /**
     * One refresh closure per live label, kept in creation order; only reset empties it, so it
     * grows with every live call between resets.
     */
    private val meters = mutableListOf<(JSONObject) -> Unit>()

    init {
        // Forced left-to-right so the leftMargin offsets used by put keep meaning the same screen
        // position under right-to-left locales.
        layoutDirection = LAYOUT_DIRECTION_LTR
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFFE3E1D8.toInt(), Nordic.enamel, 0xFFD0CEC4.toInt()))
    }

    /**
     * Clears the closures together with the views; clearing only the views would leave old
     * closures writing text into removed labels on every update.
     */
    fun reset() {
        meters.clear()
        removeAllViews()
    }

    /**
     * Every closure gets the same state object, and each read supplies its own fallback for
     * missing fields.
     */
    fun update(state: JSONObject) = meters.forEach { it(state) }

    /**
     * Coordinates and sizes are pixels relative to this layout's top-left corner, with w and h
     * used as exact dimensions.
     */
    fun put(view: View, x: Int, y: Int, w: Int, h: Int) {
        addView(view, LayoutParams(w, h, Gravity.TOP or Gravity.LEFT).apply {
            leftMargin = x
            topMargin = y
        })
    }

    fun label(
        title: String,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        size: Int,
        bold: Boolean = false,
        color: Int = Nordic.ink,
        center: Boolean = false
    ): TextView {
        // Returns the view so callers can still change gravity, maxLines or letterSpacing after it
        // is placed.
        val view = Nordic.text(context, title, size.toFloat(), bold, color).apply {
            if (center) gravity = Gravity.CENTER
        }
        put(view, x, y, w, h)
        return view
    }

    private fun live(
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        size: Int,
        color: Int = Nordic.paper,
        lines: Int = 1,
        read: (JSONObject) -> String
    ) {
        // Starts empty, bold and centred, so it shows nothing until the first update.
        val view = label("", x, y, w, h, size, true, color, true).apply { maxLines = lines }
        // Compares before assigning, so an unchanged reading does not reassign the same text on
        // each update.
        meters += { state ->
            val text = read(state)
            if (view.text != text) view.text = text
        }
    }

    /**
     * Previous, the page count and Next along the bottom row; nothing for a single page. turn gets
     * -1 or +1.
     */
    fun pager(page: Int, pages: Int, turn: (Int) -> Unit) {
        if (pages <= 1) return
        key("Previous", 80, 866, 410, 118, icon = "prev", enabled = page > 0) { turn(-1) }
        label("${page + 1}  /  $pages", 510, 866, 900, 106, 36, true, center = true)
        key("Next", 1430, 866, 410, 118, icon = "next", enabled = page + 1 < pages) { turn(1) }
    }

    fun lcd(x: Int, y: Int, w: Int, h: Int) {
        val view = View(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = Nordic.displayRadius
                setColor(Nordic.lcd)
                setStroke(9, 0xFF41423C.toInt())
            }
        }
        put(view, x, y, w, h)
    }

    fun key(
        title: String,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        style: KeyStyle = KeyStyle.LIGHT,
        icon: String? = null,
        size: Int = 38,
        enabled: Boolean = true,
        action: () -> Unit
    ): NordicKey {
        val color = if (style == KeyStyle.DARK) Nordic.paper else Nordic.ink
        val content = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            setPadding(20, 0, 20, 0)
            // Children are hidden from accessibility so the key's own contentDescription, the
            // title, is announced once.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            icon?.let { addView(NordicIcon(context, it, color), 44, 44) }
            // Long titles are capped at 32: a 31-character title at size 38 is drawn at 32, while
            // size 28 stays 28.
            val fitted = if (title.length > 30) min(32, size) else size
            addView(Nordic.text(context, title, fitted.toFloat(), true, color).apply {
                if (icon != null) setPadding(20, 0, 0, 0)
                if (title.length > 20) maxLines = 2
            }, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
        return NordicKey(context, style).apply {
            addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            contentDescription = title
            isEnabled = enabled
            // Clicks arriving after the key was detached, for example by reset, are ignored.
            setOnClickListener { if (isAttachedToWindow) action() }
            put(this, x, y, w, h)
        }
    }

    fun brand() {
        val logo = object : View(context) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Nordic.ink }
            val mark = Path().apply {
                // Path coordinates are in the logo view's own pixels, spanning x 0 to 94 and y 4
                // to 68 of its 560 by 72 area.
                moveTo(0f, 68f); lineTo(22f, 4f); lineTo(43f, 4f); lineTo(21f, 68f); close()
                moveTo(29f, 68f); lineTo(48f, 12f); lineTo(65f, 42f); lineTo(78f, 4f)
                lineTo(94f, 4f); lineTo(72f, 68f); lineTo(56f, 68f); lineTo(46f, 50f); lineTo(40f, 68f); close()
            }

            override fun onDraw(canvas: Canvas) {
                canvas.drawPath(mark, paint)
                // Dot grid with a light highlight under each dot
                for (x in 396..548 step 16) for (y in 8..56 step 16) {
                    paint.color = Nordic.paper; canvas.drawCircle(x.toFloat(), y + 2f, 4f, paint)
                    paint.color = Nordic.ink; canvas.drawCircle(x.toFloat(), y.toFloat(), 3.5f, paint)
                }
            }
        }
        put(logo, 80, 45, 560, 72)
        label("Nordic OS", 194, 26, 278, 110, 55, true)
    }

    fun connectBike(action: () -> Unit) {
        lcd(676, 35, 216, 90)
        // Uses the same panel slot at 676,35 as signal.
        label("USB access\nneeded", 688, 43, 192, 74, 28, true, Nordic.paper, true).maxLines = 2
        key("Connect bike", 916, 26, 354, 110,
            icon = "bike", size = 36, action = action)
    }

    /**
     * Demo mode replaces every message except "Recording error"; outside demo, a blank signal or
     * "Bike connected" shows "Waiting for bike data" until the bike object holds an rpm field.
     */
    fun signal(demo: Boolean) {
        lcd(676, 35, 594, 90)
        live(698, 43, 550, 74, 28, if (demo) Nordic.orange else Nordic.paper, 2) { state ->
            val signal = state.optString("signal")
            when {
                demo && signal == "Recording error" -> "SIMULATED  ·  $signal"
                demo -> "SIMULATED  ·  No fitness credit"
                signal.isBlank() || signal == "Bike connected" -> {
                    val bike = state.optJSONObject("bike")
                    if (bike != null && bike.has("rpm")) "Bike connected" else "Waiting for bike data"
                }
                else -> signal
            }
        }
    }

    fun start(demo: Boolean, action: () -> Unit) {
        val name = if (demo) "Start demo" else "Start ride"
        val detail = if (demo) "Simulated Free Ride" else "Free Ride"
        NordicKey(context, KeyStyle.ORANGE).apply {
            // Announced as one phrase, for example "Start demo, Simulated Free Ride".
            contentDescription = "$name, $detail"; setOnClickListener { if (isAttachedToWindow) action() }
            addView(NordicIcon(context, "play", Nordic.orange).apply {
                setPadding(32, 32, 32, 32)
                background = nordicDisc()
            }, LayoutParams(116, 116, Gravity.CENTER_VERTICAL).apply { leftMargin = 74 })
            addView(Nordic.text(context, name, 76f, true), LayoutParams(425, 94).apply { leftMargin = 222; topMargin = 44 })
            addView(Nordic.text(context, detail, 36f), LayoutParams(425, 54).apply { leftMargin = 224; topMargin = 136 })
            put(this, 80, 170, 680, 244)
        }
    }

    fun week(totals: JSONObject?, profile: JSONObject) {
        lcd(800, 170, 1040, 244)
        // Checked before totals, so a guest sees the guest message even when totals are present.
        if (profile.optBoolean("guest")) {
            label("Guest session", 856, 214, 910, 78, 55, true, Nordic.paper, false)
            label("Rides disappear when you dismiss the recap.", 856, 294, 920, 62, 36, false, Nordic.lcdDim, false)
            return
        }
        if (totals == null) {
            label("This week", 856, 214, 910, 78, 55, true, Nordic.paper, false)
            label("Totals unavailable", 856, 294, 920, 62, 36, false, Nordic.lcdDim, false)
            return
        }
        // Holds milliseconds from activeMs; the division by 60,000 below turns it into whole
        // minutes.
        val minutes = totals.optLong("activeMs")
        val goal = profile.optInt("goal")
        val rides = totals.optInt("rides")
        label("THIS WEEK", 854, 194, 450, 44, 28, true, Nordic.paper, false)
            .letterSpacing = 0.07f
        label(if (rides == 1) "1 RIDE" else "$rides RIDES",
            1350, 194, 436, 44, 28, true, Nordic.lcdDim, false).gravity = Gravity.END or Gravity.CENTER_VERTICAL
        val digits = "${minutes / 60_000}"
        // Width grows 71px per digit: 125 minutes gives 3 digits and 223px, while six digits (436)
        // are capped at 388.
        val digitsWidth = min(388, 10 + digits.length * 71)
        put(NordicDigits(context, digits), 854, 246, digitsWidth, Nordic.weeklyMetricSize)
        // Starts 28px after the digits and shrinks by the digits' width so its right edge stays
        // near x 1782.
        label(if (goal > 0) "/ $goal active min" else "active min", 854 + digitsWidth + 28,
            263, 900 - digitsWidth, 80, 48, false, Nordic.lcdDim, false)
        if (goal <= 0) {
            label("Set a weekly goal in More  ·  Edit rider", 854, 348, 936, 42, 27, false, Nordic.lcdDim, false)
            return
        }
        // Goal minutes are turned into milliseconds; 45 active minutes against a 150 goal gives
        // 0.3, and anything past the goal clamps to 1. The return above guarantees goal is
        // positive here.
        val progress = (minutes / (goal * 60_000f)).coerceIn(0f, 1f)
        put(object : View(context) {
            val paint = Paint()

            override fun onDraw(canvas: Canvas) {
                // Fifty segments of 14px spaced width/50 apart; progress 0.31 gives filled 15.5,
                // so segments 0 to 14 are full orange and segment 15 is half filled at 7px.
                val filled = progress * 50f
                for (i in 0 until 50) {
                    val left = width * i / 50f
                    paint.color = 0xFF3C4038.toInt()
                    canvas.drawRect(left, 0f, left + 14f, 20f, paint)
                    paint.color = Nordic.orange
                    canvas.drawRect(left, 0f, left + (filled - i).coerceIn(0f, 1f) * 14f,
                        20f, paint)
                }
            }
        }, 854, 360, 936, 20)
    }

    fun game(
        app: JSONObject,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        storeAllowed: Boolean = true,
        action: () -> Unit
    ) {
        val name = app.optString("title")
        val appId = app.optString("appId")
        val cover = GameCover(appId)
        // Installed games get a GameCard; the rest get a key with the cover above a text band.
        if (app.optBoolean("installed")) {
            val summary = app.optString("summary").ifBlank { "Open game" }
            GameCard(context, name, summary, cover).apply {
                contentDescription = "$name, $summary"
                setOnClickListener { if (isAttachedToWindow) action() }
                put(this, x, y, w, h)
            }
            return
        }
        val summary = if (storeAllowed) "Not installed  ·  Check Store" else "Not installed"
        // Tiles under 336px tall use the smaller band and text; art is the band height and also
        // the cover's bottom margin, so cover and text never overlap.
        val compact = h < 336
        val art = if (compact) 112 else 123
        NordicKey(context).apply {
            contentDescription = "$name, $summary"
            // Without store access the tile is disabled and has no listener, so it cannot be
            // activated.
            isEnabled = storeAllowed
            if (storeAllowed) setOnClickListener { if (isAttachedToWindow) action() }
            addView(View(context).apply { background = cover },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { bottomMargin = art })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(32, 0, 32, 0)
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                addView(Nordic.text(context, name, if (compact) 42f else 46f, true), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                addView(Nordic.text(context, summary, if (compact) 28f else 30f), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 6 })
            }, LayoutParams(LayoutParams.MATCH_PARENT, art, Gravity.BOTTOM))
            put(this, x, y, w, h)
        }
    }

    fun monitor(imperial: Boolean) {
        lcd(1140, 454, 700, 354)
        label("MONITOR  ·  NOT RECORDING", 1160, 482, 660, 54, 29, true, Nordic.lcdDim, center = true)
        // Three 220px columns starting at 1160 fill the 660px header width; value, unit and name
        // stack at y 552, 658 and 722.
        listOf("rpm", "watts", "speed").forEachIndexed { column, key ->
            live(1160 + column * 220, 552, 220, 112, 73) { state -> reading(state, key, imperial) }
            label(unit(key, imperial), 1160 + column * 220, 658, 220, 52, 32, false, Nordic.lcdDim, center = true)
            label(listOf("Cadence", "Power", "Speed")[column], 1160 + column * 220, 722, 220, 48, 29, true, Nordic.orange, center = true)
        }
    }

    fun rideDisplay(phase: String, activity: String, imperial: Boolean) {
        lcd(80, 166, 1760, 404)
        label(phase, 133, 194, 722, 58, 40, true, Nordic.orange)
        label(activity, 870, 194, 914, 58, 40, true, Nordic.paper).gravity = Gravity.END or Gravity.CENTER_VERTICAL
        // Columns start at 126, 682 and 1238, the same positions as the bottom row of readouts.
        listOf("Elapsed", "Cadence  /  rpm", "Active").forEachIndexed { column, title ->
            val x = 126 + column * 556
            label(title, x, 270, 556, 50, 34, true, Nordic.lcdDim, true)
            // The middle cadence column gets the larger 122 text size.
            live(x, 314, 556, 148, if (column == 1) 122 else 100) {
                when (column) {
                    0 -> clock(it, "elapsedMs")
                    1 -> reading(it, "rpm", imperial)
                    else -> clock(it, "activeMs")
                }
            }
        }
        live(126, 480, 556, 56, 36, Nordic.lcdDim) { "Paused  ${clock(it, "pausedMs")}" }
        live(682, 480, 556, 56, 36, Nordic.lcdDim) {
            "${reading(it, "watts", imperial)} W    ·    ${reading(it, "speed", imperial)} ${unit("speed", imperial)}"
        }
        live(1238, 480, 556, 56, 36, Nordic.lcdDim) { "Bike data  ${clock(it, "coverageMs")}" }
    }

    private fun clock(state: JSONObject, field: String): String {
        // A missing ride object or field becomes 0, which prints "00:00".
        val seconds = (state.optJSONObject("ride")?.optLong(field) ?: 0L) / 1000
        val minutes = seconds / 60
        // Hours appear only from 60 minutes: 3,725,000 ms gives "1:02:05", while 65,000 ms gives
        // "01:05".
        val hours = if (minutes >= 60) "${minutes / 60}:" else ""
        return hours + "%02d:%02d".format(Locale.US, minutes % 60, seconds % 60)
    }

    private fun unit(field: String, imperial: Boolean) =
        if (field == "speed") if (imperial) "mph" else "km/h" else if (field == "watts") "W" else "rpm"

    private fun reading(state: JSONObject, field: String, imperial: Boolean): String {
        // A missing bike object prints a dash instead of a number.
        val value = state.optJSONObject("bike")?.optDouble(field) ?: return "—"
        // Missing fields come back as NaN
        if (!value.isFinite()) return "—"
        // Speed is divided by 1.609344 for imperial, so 32.2 becomes "20.0"; other fields are
        // rounded to whole numbers, 87.6 becoming "88". Locale.US keeps the decimal point a
        // period.
        return if (field == "speed") "%.1f".format(Locale.US, if (imperial) value / 1.609344 else value)
        else "%.0f".format(Locale.US, value)
    }
}
