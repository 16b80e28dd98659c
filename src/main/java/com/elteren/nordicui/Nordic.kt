/*
 * Holds the shared ARGB colours, pixel spacing and type sizes, plus a factory for single-line text
 * views. All sizes are raw pixels, not dp or sp.
 */
package com.elteren.nordicui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

object Nordic {
    const val bezel = 0xFF2A2B25.toInt()
    const val rim = 0xFFEFEEE6.toInt()
    const val paper = 0xFFF6F4E9.toInt()
    const val ink = 0xFF1B1C19.toInt()
    const val dim = 0xFF60655E.toInt()
    const val lcd = 0xFF151713.toInt()
    const val lcdDim = 0xFFC2C5BB.toInt()
    const val orange = 0xFFFF601F.toInt()
    const val focus = 0xFF368DFF.toInt()
    const val enamel = 0xFFD8D6CC.toInt()
    const val unlit = 0xFF292C25.toInt()
    const val disabled = 0xFFC7CAC3.toInt()
    /**
     * Created once and used for every non-bold label.
     */
    private val medium = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    const val margin = 76
    const val gap = 40
    const val contentGap = 24
    const val grid = 4
    const val touchMin = 96
    const val keyRadius = 20f
    const val displayRadius = 28f
    const val pressDepth = 8f
    const val stroke = 4f
    const val titleSize = 80f
    const val metricSize = 156f
    const val weeklyMetricSize = 96
    const val bodySize = 36f
    const val labelSize = 27f
    const val iconSize = 48
    const val returnMs = 90L

    /**
     * Size is applied in pixels, so the user's font scale does not change it.
     */
    fun text(context: Context, label: String, size: Float, bold: Boolean = false, color: Int = ink) = TextView(context).apply {
        typeface = if (bold) Typeface.DEFAULT_BOLD else medium
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        setTextColor(color)
        includeFontPadding = false
        // Larger bold text is tightened more: bold 80 gives -0.055, bold 46 gives -0.045, regular
        // 27 gives -0.015.
        letterSpacing = when { bold && size >= titleSize -> -0.055f; bold && size >= 42f -> -0.045f; bold -> -0.035f; size < bodySize -> -0.015f; else -> -0.025f }
        // "tnum" selects tabular figures, so changing digits keep the same width.
        fontFeatureSettings = "tnum"
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // Labels stay on one line and are cut with an ellipsis at the end.
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        text = label
    }
}
