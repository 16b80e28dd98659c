/*
 * Hosts a HomeDeck laid out at a fixed 1920x1032 size, centered in the console, and rescales it
 * uniformly whenever the console's size changes.
 */
package com.elteren.nordic.shell

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import com.elteren.nordicui.Nordic
import kotlin.math.min

private const val REFERENCE_WIDTH = 1920
private const val REFERENCE_HEIGHT = 1032

/**
 * All decks, touch targets, and coordinates are positioned on one 1920x1032 board,
 * which is scaled uniformly to fit the console.
 */
class HomeConsole(context: Context) : FrameLayout(context) {
    val deck = HomeDeck(context)

    init {
        setBackgroundColor(Nordic.ink)
        addView(deck, LayoutParams(REFERENCE_WIDTH, REFERENCE_HEIGHT, Gravity.CENTER))
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // The smaller ratio wins so the whole board fits. At 1280x720, 1280/1920 is about 0.667
        // and 720/1032 about 0.698, so 0.667 is used.
        val scale = min(width.toFloat() / REFERENCE_WIDTH, height.toFloat() / REFERENCE_HEIGHT)
        deck.scaleX = scale
        deck.scaleY = scale
    }
}
