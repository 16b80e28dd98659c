/*
 * First-run setup on the deck. The first step is the rider form, whose JSON goes to create; once
 * that rider exists, a last step offers the Store or the games through leave. required tells
 * HomeActivity whether setup is still showing: while no rider exists, or until the rider just
 * created has left the last step.
 */
package com.elteren.nordic.shell

import android.app.Activity
import android.content.Context.INPUT_METHOD_SERVICE
import android.view.inputmethod.InputMethodManager
import com.elteren.nordicui.KeyStyle
import com.elteren.nordicui.Nordic
import org.json.JSONObject

internal class FirstRun(
    private val activity: Activity,
    private val deck: HomeDeck,
    private val create: (JSONObject) -> Unit,
    private val leave: (toStore: Boolean) -> Unit,
) {
    private val draft = RiderDraft()
    /** Name of the rider this setup created; set once create is sent, cleared on leaving. */
    private var created: String? = null
    /** True once the created rider is the current one, so the last step shows. */
    private var finishing = false

    fun required(hasRiders: Boolean, name: String?): Boolean {
        finishing = hasRiders && created != null && created == name
        if (hasRiders && !finishing) created = null
        return !hasRiders || finishing
    }

    fun show() {
        deck.brand()
        if (finishing) return finish()
        deck.label("Welcome  ·  Set up your rider", 700, 26, 1140, 110, 48, true)
        deck.riderForm(null, draft = draft) { rider ->
            created = rider.getString("name")
            create(rider)
        }
    }

    private fun finish() {
        deck.lcd(80, 200, 1760, 380)
        deck.label("Welcome, ${created.orEmpty()}", 144, 240, 1620, 110, 70, true, Nordic.paper)
        deck.label("Install a game from the Store, or start a Free Ride from Home.", 144, 380, 1620, 80, 40, color = Nordic.lcdDim)
        deck.key("Visit the Store", 80, 646, 860, 146, KeyStyle.ORANGE, "store") { done(true) }
        deck.key("Go to games", 980, 646, 860, 146, icon = "grid") { done(false) }
    }

    private fun done(toStore: Boolean) {
        created = null
        finishing = false
        leave(toStore)
    }

    /** Back on the last step goes to the games; the form itself can't be skipped. */
    fun back() {
        if (finishing) done(false)
    }

    /** Drops the soft keyboard when the activity leaves; the draft keeps what was typed. */
    fun cancel() {
        (activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(deck.windowToken, 0)
    }
}
