/*
 * Builds the rider profile form on a HomeDeck, with a name field, an optional weekly goal field, a
 * metric or imperial unit choice, a status line and a save key. Each field gets a feedback label,
 * and its returned callback shows an error and focuses the field. When a RiderDraft is given, its
 * values take precedence over person and every later edit is copied back into it. The save key
 * validates both fields and hands a new JSONObject to save.
 */
package com.elteren.nordic.shell

import android.content.Context.INPUT_METHOD_SERVICE
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.elteren.nordicui.KeyStyle
import com.elteren.nordicui.Nordic
import com.elteren.nordicui.NordicKey

import nordic.core.MAX_RIDER_NAME_LENGTH
import nordic.core.riderNameOrNull

import org.json.JSONObject

fun HomeDeck.riderForm(
    person: JSONObject?,
    draft: RiderDraft? = null,
    save: (JSONObject) -> Unit,
) {
    val deck = this
    val name = riderField(
        deck,
        "Rider name",
        "Enter a name",
        false,
        80,
        1010,
        draft?.name ?: person?.optString("name").orEmpty()
    )
    val goal = riderField(
        deck,
        "Weekly goal  ·  Active minutes",
        "Optional",
        true,
        1130,
        710,
        draft?.goal ?: person?.optString("goal").orEmpty()
    )
    // Edits are written back to draft, if there is one, through the remember callback, so a
    // rebuilt form can start from the same text.
    val nameMessage = riderFeedback(name, deck, 80, 1010) { draft?.name = it }
    val goalMessage = riderFeedback(goal, deck, 1130, 710) { draft?.goal = it }
    // Next on the name keyboard moves focus to the goal field. Other actions return false, so
    // default handling applies.
    name.setOnEditorActionListener { _, action, _ ->
        if (action != EditorInfo.IME_ACTION_NEXT) false else goal.requestFocus()
    }
    deck.label("Speed units", 80, 462, 1760, 62, 36, true)
    // A draft's unit choice wins over the stored profile. Without either, or with any stored value
    // other than imperial, metric is selected.
    var imperial = if (draft != null) draft.imperial else person?.optString("units") == "imperial"
    var metricChoice: NordicKey? = null
    var imperialChoice: NordicKey? = null

    // A key's style, icon and selected flag are fixed when it is made. A change of unit therefore
    // removes both keys and builds them again with the new selection, and tapping the key that is
    // already selected does nothing.
    fun choice(label: String, x: Int, choiceImperial: Boolean): NordicKey {
        val selected = choiceImperial == imperial
        return deck.key(
            label,
            x,
            542,
            860,
            132,
            if (selected) KeyStyle.DARK else KeyStyle.LIGHT,
            if (selected) "check" else null,
        ) {
            if (!selected) {
                imperial = choiceImperial
                draft?.imperial = imperial
                metricChoice?.let(deck::removeView)
                imperialChoice?.let(deck::removeView)
                metricChoice = choice("Metric  ·  km/h", 80, false)
                imperialChoice = choice("Imperial  ·  mph", 980, true)
            }
        }.apply { isSelected = selected }
    }

    // Writes the starting unit into the draft so it holds a value even if the rider never taps a
    // unit key.
    draft?.imperial = imperial
    metricChoice = choice("Metric  ·  km/h", 80, false)
    imperialChoice = choice("Imperial  ·  mph", 980, true)
    val status = deck.label(
        "Only active minutes from the real bike count toward a goal.",
        80,
        702,
        1760,
        70,
        34,
        color = Nordic.dim,
    )
    deck.key(
        if (draft != null) "Create profile" else if (person == null) "Create & select" else "Save changes",
        1120,
        852,
        720,
        134,
        KeyStyle.ORANGE,
        icon = "check",
        size = 44,
    ) {
        val valid = riderNameOrNull(name.text.toString())
        val typed = goal.text.toString().trim()
        val goalMinutes = typed.toIntOrNull()
        when {
            valid == null -> nameMessage("Enter a rider name.")
            // A blank goal is allowed and is left out of the result. Text that is not a number
            // gives a null goalMinutes, which also fails the range test, so 0, 20000 or a
            // non-number all show the goal message.
            typed.isNotEmpty() && goalMinutes !in 1..10080 ->
                goalMessage("Enter 1–10,080 minutes, or leave blank.")
            else -> {
                (deck.context.getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(deck.windowToken, 0)
                status.text = "Saving rider…"
                val rider = JSONObject()
                    .put("name", valid)
                    .put("units", if (imperial) "imperial" else "metric")
                if (goalMinutes != null) rider.put("goal", goalMinutes)
                save(rider)
            }
        }
    }
}

/**
 * Adds the eyebrow label above the field and places the field on the deck at the given x and
 * width, so each call lays out one column of the form.
 */
private fun riderField(
    deck: HomeDeck,
    eyebrow: String,
    hint: String,
    numeric: Boolean,
    x: Int,
    width: Int,
    initial: String,
) =
    EditText(deck.context).apply {
        deck.label(eyebrow, x, 198, width, 60, 36, true)
        setSingleLine()
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f)
        setTextColor(Nordic.ink)
        setHintTextColor(Nordic.dim)
        setPadding(32, 0, 32, 0)
        background = GradientDrawable().apply {
            cornerRadius = 20f
            setColor(Nordic.paper)
            setStroke(4, Nordic.dim)
        }
        inputType = if (numeric) InputType.TYPE_CLASS_NUMBER else
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        imeOptions = (if (numeric) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT) or
            EditorInfo.IME_FLAG_NO_EXTRACT_UI
        filters = arrayOf(InputFilter.LengthFilter(if (numeric) 5 else MAX_RIDER_NAME_LENGTH))
        // Turning off saved state keeps the framework from restoring earlier text over initial
        // when the view is recreated.
        setSaveEnabled(false)
        setHint(hint)
        setText(initial)
        setSelection(length())
        setOnFocusChangeListener { _, focused ->
            (background as GradientDrawable).setStroke(5, if (focused) Nordic.orange else Nordic.dim)
        }
        deck.put(this, x, 270, width, 130)
    }

/**
 * Adds an empty message label under the field and returns a function that focuses the field and
 * shows the given text there.
 */
private fun riderFeedback(
    field: EditText,
    deck: HomeDeck,
    x: Int,
    width: Int,
    remember: (String) -> Unit,
): (String) -> Unit {
    val feedback = deck.label("", x, 404, width, 54, 30, true)
    feedback.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    field.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(editable: Editable?) {
            if (feedback.text.isNotEmpty()) feedback.text = ""
            remember(editable.toString())
        }
    })
    return { text ->
        field.requestFocus()
        feedback.text = text
    }
}
