/*
 * Home's bottom bar: four keys that report "library", "store", "history" or "more" to onItem.
 * The library key carries the number of games.
 */
package com.elteren.nordicui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

/**
 * Home's bottom bar as one horizontal row of four NordicKey buttons.
 */
class NordicNav(context: Context, appCount: Int, onItem: (String) -> Unit) : LinearLayout(context) {
    init {
        orientation = HORIZONTAL
        // The list order is the order of the keys from left to right; appCount is fixed into the
        // label when the bar is built, so a new count needs a new bar.
        listOf(
            Triple("library", "All games  ·  $appCount", "grid"),
            Triple("store", "Store", "store"),
            Triple("history", "Ride history", "history"),
            Triple("more", "More", "more"),
        ).forEachIndexed { index, (item, title, icon) ->
            val key = NordicKey(context).apply {
                contentDescription = title
                // A click on a key that is no longer attached to a window never reaches onItem.
                setOnClickListener { if (isAttachedToWindow) onItem(item) }
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER
                    // The row's children are hidden from accessibility, so the key's
                    // contentDescription is read once.
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    addView(NordicIcon(context, icon), 44, 44)
                    addView(Nordic.text(context, title, 36f, true).apply { setPadding(20, 0, 0, 0) }, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                }, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            }
            // Zero width with weight 1 gives the four keys equal widths; Nordic.gap is added only
            // from the second key on, so gaps sit between keys and not at the edges.
            addView(key, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { if (index > 0) leftMargin = Nordic.gap })
        }
    }
}
