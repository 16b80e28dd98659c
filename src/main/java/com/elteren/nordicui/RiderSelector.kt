/*
 * A key-faced view showing the current rider's name with a switch icon; the caller sets its
 * click listener, which the view itself takes.
 */
package com.elteren.nordicui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout

class RiderSelector(context: Context, name: String) : FrameLayout(context) {
    init {
        isClickable = true
        isFocusable = true
        contentDescription = "Rider $name, change rider"
        addNordicFace(this, "Rider $name").addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER
            setPadding(20, 0, 20, 0)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(NordicIcon(context, "guest"), 44, 44)
            addView(Nordic.text(context, name, 40f, true).apply { setPadding(20, 0, 20, 0) }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(NordicIcon(context, "switch"), 44, 44)
        }, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
}
