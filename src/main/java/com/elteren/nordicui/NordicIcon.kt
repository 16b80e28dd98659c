/*
 * Draws a named line icon, scaled into the largest centred square that fits inside the padding.
 * iconPath builds the glyph once at construction on a 24 by 24 grid. onDraw only translates and
 * scales the canvas, so the 2-unit stroke grows with the view and reaches 4 pixels at the default
 * 48-pixel size.
 */
package com.elteren.nordicui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.max
import kotlin.math.min

class NordicIcon(
    context: Context,
    name: String,
    color: Int = Nordic.ink,
) : View(context) {
    private val glyph = iconPath(name)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        // Only these three names are filled. The round caps and joins soften their outlines as
        // well.
        style = if (name in setOf("play", "pause", "more")) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = 2f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The view asks for 48 pixels plus padding on each axis, unless the minimum size or the
        // measure spec overrides it.
        val width = max(suggestedMinimumWidth, paddingLeft + Nordic.iconSize + paddingRight)
        val height = max(suggestedMinimumHeight, paddingTop + Nordic.iconSize + paddingBottom)
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        // Taking the smaller side keeps glyphs square. Content of zero or negative size draws
        // nothing.
        val size = min(contentWidth, contentHeight)
        if (size <= 0) return

        val count = canvas.save()
        // Centres the square: with 100 by 60 content, size is 60 and the horizontal offset is 20.
        canvas.translate(paddingLeft + (contentWidth - size) / 2f, paddingTop + (contentHeight - size) / 2f)
        val scale = size / 24f
        canvas.scale(scale, scale)
        canvas.drawPath(glyph, paint)
        canvas.restoreToCount(count)
    }
}

// Glyphs are drawn on a 24 x 24 grid; unknown names get a plain square.
private fun iconPath(name: String): Path = Path().apply {
    // Takes x, y pairs. The first pair starts a new contour, and each later pair extends it with a
    // straight segment.
    fun line(vararg values: Int) {
        moveTo(values[0].toFloat(), values[1].toFloat())
        for (index in 2 until values.size step 2) lineTo(values[index].toFloat(), values[index + 1].toFloat())
    }
    fun box(left: Int, top: Int, right: Int, bottom: Int) = addRect(
        left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), Path.Direction.CW,
    )

    // Every branch appends contours to the same Path, so one drawPath call renders the whole
    // glyph.
    when (name) {
        "back" -> { line(21, 12, 3, 12); line(11, 4, 3, 12, 11, 20) }
        "home" -> { line(3, 10, 12, 2, 21, 10, 21, 21, 15, 21, 15, 14, 9, 14, 9, 21, 3, 21); close() }
        "grid" -> { box(3, 3, 10, 10); box(14, 3, 21, 10); box(3, 14, 10, 21); box(14, 14, 21, 21) }
        "guest" -> { addCircle(12f, 7f, 4f, Path.Direction.CW); addArc(4f, 14f, 20f, 28f, 180f, 180f) }
        "more" -> listOf(4f, 12f, 20f).forEach { addCircle(it, 12f, 1f, Path.Direction.CW) }
        "web" -> {
            addCircle(12f, 12f, 10f, Path.Direction.CW)
            line(2, 12, 22, 12)
            // Two quadratic curves run from the top to the bottom and back, pulled toward controls
            // at x = 3 and x = 21. They form a lens that is 7.5 and 16.5 wide at mid-height.
            moveTo(12f, 2f)
            quadTo(3f, 12f, 12f, 22f)
            quadTo(21f, 12f, 12f, 2f)
        }
        "settings" -> {
            // Each slider track is split into two lines, leaving a gap where its knob box sits.
            line(2, 6, 6, 6); line(11, 6, 22, 6); line(2, 18, 13, 18); line(18, 18, 22, 18)
            box(6, 3, 11, 9); box(13, 15, 18, 21)
        }
        "download" -> { line(12, 2, 12, 16); line(6, 10, 12, 16, 18, 10); line(3, 16, 3, 21, 21, 21, 21, 16) }
        "switch" -> { line(3, 8, 20, 8, 15, 3); line(21, 16, 4, 16, 9, 21) }
        "history" -> {
            line(3, 4, 3, 11, 10, 11)
            addArc(2.92f, 3.24f, 20.92f, 21.24f, 187.9f, 312.3f)
            line(12, 7, 12, 13, 16, 15)
        }
        "play" -> { line(7, 4, 20, 12, 7, 20); close() }
        "clock" -> { addCircle(12f, 12f, 10f, Path.Direction.CW); line(12, 6, 12, 12, 17, 15) }
        "store" -> {
            line(4, 8, 20, 8, 21, 21, 3, 21); close()
            // Because forceMoveTo is false, the path joins (8, 7) to the arc's start at 180°,
            // which is the same point. The half arc then goes over the top to (16, 7) before the
            // line drops to (16, 10).
            line(8, 10, 8, 7); arcTo(8f, 3f, 16f, 11f, 180f, 180f, false); lineTo(16f, 10f)
        }
        "pause" -> { box(7, 4, 10, 20); box(15, 4, 18, 20) }
        "image" -> { box(2, 3, 22, 21); line(2, 18, 8, 11, 13, 16, 16, 13, 22, 19); addCircle(16f, 8f, 1f, Path.Direction.CW) }
        "check" -> line(3, 12, 9, 18, 21, 5)
        "prev" -> line(15, 5, 8, 12, 15, 19)
        "next" -> line(9, 5, 16, 12, 9, 19)
        "bike" -> {
            addCircle(5f, 16f, 4f, Path.Direction.CW); addCircle(19f, 16f, 4f, Path.Direction.CW)
            line(5, 16, 9, 8, 17, 8, 12, 16, 5, 16); line(12, 16, 8, 5, 6, 5); line(16, 4, 18, 4, 19, 16)
        }
        "folder" -> { line(3, 5, 10, 5, 12, 8, 21, 8, 21, 20, 3, 20); close() }
        "pulse" -> line(2, 12, 6, 12, 9, 3, 14, 21, 17, 12, 22, 12)
        "terminal" -> { box(3, 4, 21, 20); line(7, 9, 10, 12, 7, 15); line(13, 15, 17, 15) }
        else -> box(3, 3, 21, 21)
    }
}
