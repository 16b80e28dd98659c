/*
 * Draws a string as a row of slanted seven-segment digits. Segment shapes sit on a 100 by 156 grid
 * that the companion object builds once. onMeasure and onDraw both scale that grid from runWidth,
 * and onDraw skews it and paints every segment of each digit lit or unlit from its bit mask.
 * Setting value also updates the accessibility description.
 */
package com.elteren.nordicui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class NordicDigits(
    context: Context,
    value: String,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var value: String = value
        set(newValue) {
            if (field == newValue) return
            // Measured width depends only on the character count, so a change from "12" to "34"
            // redraws without a new layout.
            if (field.length != newValue.length) requestLayout()
            field = newValue
            contentDescription = newValue
            invalidate()
        }

    init {
        contentDescription = value
    }

    // Width of all digits plus the overhang the skew adds over the digit height of 156.
    private val runWidth: Float
        get() = if (value.isEmpty()) 0f else value.length * ADVANCE - GAP + 156f * SKEW

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val verticalPadding = paddingTop + paddingBottom
        val horizontalPadding = paddingLeft + paddingRight
        val height = resolveSize(max(suggestedMinimumHeight, verticalPadding + 96), heightMeasureSpec)
        val contentHeight = height - verticalPadding
        // This keeps the run's aspect ratio. "12" is 2 × 113 − 13 + about 13.6 ≈ 226.6 units wide,
        // so a content height of 156 asks for 227 pixels.
        val contentWidth = ceil(runWidth * contentHeight / 156f).toInt()
        setMeasuredDimension(
            resolveSize(max(suggestedMinimumWidth, contentWidth + horizontalPadding), widthMeasureSpec),
            height,
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        if (value.isEmpty() || contentWidth <= 0 || contentHeight <= 0) return

        // The scale comes from the tighter of the two fits, so digits never stretch, and leftover
        // space is split to centre them.
        val scale = min(contentWidth / runWidth, contentHeight / 156f)
        // skew(-SKEW) moves each point left by SKEW times its y, so the bottom edge shifts 156 ×
        // SKEW units left. Adding that amount back keeps the lower-left corner inside the content
        // box.
        val left = paddingLeft + (contentWidth - runWidth * scale) / 2f + 156f * SKEW * scale
        val top = paddingTop + (contentHeight - 156f * scale) / 2f
        val count = canvas.save()
        canvas.translate(left, top)
        canvas.scale(scale, scale)
        canvas.skew(-SKEW, 0f)
        for (char in value) {
            val digit = char - '0'
            // Characters outside '0'–'9' give an index outside masks and leave a blank gap one
            // advance wide.
            if (digit !in masks.indices) {
                canvas.translate(ADVANCE, 0f)
                continue
            }
            val mask = masks[digit]
            for (index in segments.indices) {
                // For example, a mask of 6 sets bits 1 and 2, lighting only the two right-hand
                // bars.
                paint.color = if (mask and (1 shl index) != 0) Nordic.paper else Nordic.unlit
                canvas.drawPath(segments[index], paint)
            }
            canvas.translate(ADVANCE, 0f)
        }
        canvas.restoreToCount(count)
    }

    private companion object {
        const val WIDTH = 100f
        const val ADVANCE = 113f
        const val GAP = 13f
        const val SKEW = 0.08748866f

        // Bit n of a digit's mask lights segments[n].
        val masks = intArrayOf(63, 6, 91, 79, 102, 109, 125, 7, 127, 111)

        // Top, upper right, lower right, bottom, lower left, upper left, middle.
        val segments = run {
            val horizontal = Path().apply {
                moveTo(5f, 4f)
                lineTo(9f, 0f)
                lineTo(91f, 0f)
                lineTo(95f, 4f)
                lineTo(79f, 20f)
                lineTo(21f, 20f)
                close()
            }
            val vertical = Path().apply {
                moveTo(4f, 6f)
                lineTo(20f, 22f)
                lineTo(20f, 66f)
                lineTo(9f, 77f)
                lineTo(0f, 69f)
                lineTo(0f, 10f)
                close()
            }
            val middle = Path().apply {
                moveTo(12f, 78f)
                lineTo(22f, 68f)
                lineTo(78f, 68f)
                lineTo(88f, 78f)
                lineTo(78f, 88f)
                lineTo(22f, 88f)
                close()
            }
            val matrix = Matrix()
            // The path is copied before transforming, so the base shapes stay intact. Mirroring
            // about (50, 78), the cell's centre, maps the top bar at y 0..20 to the bottom at
            // 156..136 and maps the upper-left bar to the other three verticals.
            fun flip(path: Path, x: Float, y: Float): Path = Path(path).apply {
                matrix.setScale(x, y, 50f, 78f)
                transform(matrix)
            }
            arrayOf(
                horizontal,
                flip(vertical, -1f, 1f),
                flip(vertical, -1f, -1f),
                flip(horizontal, 1f, -1f),
                flip(vertical, 1f, -1f),
                vertical,
                middle,
            )
        }
    }
}
