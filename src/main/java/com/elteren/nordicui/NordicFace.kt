/*
 * The pressable face of a card: a NordicKey that mirrors the card's pressed state instead of
 * taking clicks itself, so the card keeps its own click listener. Every child of the card goes
 * into the returned face. nordicDisc is the dark disc behind a play icon.
 */
package com.elteren.nordicui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout

fun addNordicFace(card: FrameLayout, description: String): FrameLayout =
    NordicKey(card.context).apply {
        isClickable = false
        isFocusable = false
        isDuplicateParentStateEnabled = true
        contentDescription = description
        card.addView(this, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

fun nordicDisc(): Drawable = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(Nordic.ink)
}
