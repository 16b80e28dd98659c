package com.elteren.nordic.shell

import android.os.Looper
import android.view.View
import android.widget.EditText
import nordic.core.Row
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.Host

/** Drives the console as its user does: from its start, by the keys and fields on the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
abstract class ConsoleTest {
    private var started: ActivityController<HomeActivity>? = null
    val home: HomeActivity get() = started!!.get()

    fun start(): HomeActivity = Host.startConsole().also { started = it }.get()

    @After fun stop() {
        started?.pause()?.stop()?.destroy()
        Host.stopCore()
    }

    /** The console goes to the background, as when a game opens, and comes back. */
    fun leaveAndReturn() {
        started!!.pause().stop().restart().start().resume()
    }

    /** The console goes away, as when the rider leaves it: its activity ends and unbinds. */
    fun leave() {
        started!!.pause().stop().destroy()
        started = null
        Host.unbound()
    }

    fun texts() = Host.texts(home)

    fun shows(text: String) = texts().any { it == text }

    fun waitFor(text: String) = try {
        Host.runUntil { shows(text) }
    } catch (timeout: IllegalStateException) {
        throw AssertionError("\"$text\" not shown; the screen shows ${texts()}", timeout)
    }

    fun tap(title: String) = tapWhere { it.contentDescription == title }

    fun tapWhere(match: (View) -> Boolean) {
        Host.runUntil { Host.views(home.window.decorView).any { match(it) && it.isShown && it.isEnabled } }
        Host.views(home.window.decorView).first { match(it) && it.isShown }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(hint: String, text: String) =
        (Host.views(home.window.decorView).first { it is EditText && it.hint == hint } as EditText).setText(text)

    /** Stores riders directly, as an earlier run of the console would have. */
    fun riders(vararg names: String) = AndroidSql(Host.app).use { db ->
        names.forEachIndexed { index, name ->
            db.exec("INSERT INTO rider VALUES(?,?,'metric',150,?)", "rider-$index", name, index)
            db.exec("UPDATE console SET last_rider_id=?", "rider-$index")
        }
    }

    fun query(sql: String, vararg args: Any?): List<Row> = AndroidSql(Host.app).use { it.rows(sql, *args) }
}
