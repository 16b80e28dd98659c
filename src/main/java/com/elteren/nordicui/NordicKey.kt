/*
 * Draws a raised key that can be pressed, as a FrameLayout whose children ride on its top face.
 * onSizeChanged builds the face path and gradient for the current size. drawableStateChanged turns
 * the enabled, focused and pressed states into flags and a travel offset. onDraw paints the frame
 * and stacked face layers, then dispatchDraw draws the children shifted by travel and clipped to
 * the face. Both drawing methods share one paint and restore any style or alpha they change.
 */
package com.elteren.nordicui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

class NordicKey(
    context: Context,
    style: KeyStyle = KeyStyle.LIGHT,
) : FrameLayout(context) {
    /**
     * Holds the colour set for one style. The face gradient places colors at positions 0,
     * middleStop and 1 from the top of the face to its bottom.
     */
    private class Finish(
        val colors: IntArray,
        middleStop: Float,
        val highlight: Int,
        val lowerEdge: Int,
        val side: Int,
        val shadow: Int,
        val disabled: Int = Nordic.disabled,
    ) {
        val stops = floatArrayOf(0f, middleStop, 1f)
    }

    private val finish = when (style) {
        KeyStyle.LIGHT -> light
        KeyStyle.ORANGE -> orange
        KeyStyle.DARK -> dark
    }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val face = Path()
    private var gradient: Shader? = null
    private var down = false
    private var enabledFace = true
    private var focusedFace = false
    private var travel = 0f
    /**
     * Springs the face back up from 8 pixels of travel over 90 ms, redrawing on every frame.
     */
    private val release = ValueAnimator.ofFloat(Nordic.pressDepth, 0f).apply {
        duration = Nordic.returnMs
        interpolator = DecelerateInterpolator()
        addUpdateListener {
            travel = animatedValue as Float
            invalidate()
        }
    }

    init {
        // FrameLayout skips onDraw by default, so without this call the key body would never
        // appear.
        setWillNotDraw(false)
        minimumWidth = Nordic.touchMin
        minimumHeight = Nordic.touchMin
        // The padding matches the face rectangle, so children lay out inside the face rather than
        // over the base.
        setPadding(INSET, 0, INSET, BASE)
        clipToPadding = false
        isFocusable = true
        isClickable = true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.Button"
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val state = drawableState
        enabledFace = state.contains(android.R.attr.state_enabled)
        focusedFace = state.contains(android.R.attr.state_focused)
        val pressed = enabledFace && state.contains(android.R.attr.state_pressed)
        // Acts on a change in pressed state, and always while disabled, so a key disabled
        // mid-press snaps back up. A press jumps straight to full travel, a hidden or disabled key
        // snaps to 0, and a release animates.
        if (down != pressed || !enabledFace) {
            down = pressed
            release.cancel()
            when {
                pressed -> travel = Nordic.pressDepth
                !enabledFace || !isShown -> travel = 0f
                else -> release.start()
            }
        }
        // Redraws every time, since changes to focus and enabled state alter the face too.
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // Resetting here means a key that is detached mid-press and later reattached starts fully
        // up.
        release.cancel()
        travel = 0f
        down = false
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        face.rewind()
        // Sizes that are too small leave face empty, and onDraw then draws nothing. A 96 by 96 key
        // gets a face 7..89 wide and 0..82 tall.
        if (w <= 2 * INSET || h <= BASE) return

        val shape = h - BASE
        face.addRoundRect(
            INSET.toFloat(), 0f, w - INSET.toFloat(), shape.toFloat(),
            Nordic.keyRadius, Nordic.keyRadius, Path.Direction.CW,
        )
        gradient = LinearGradient(0f, 0f, 0f, shape.toFloat(), finish.colors, finish.stops, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (face.isEmpty) return
        if (!enabledFace) {
            paint.color = finish.disabled
            canvas.drawPath(face, paint)
            return
        }

        val right = width.toFloat()
        val bottom = height.toFloat()
        val faceRight = right - INSET
        val faceBottom = bottom - BASE
        paint.color = Nordic.rim
        // A corner radius of INSET + 20 keeps this outline concentric with the face's 20-pixel
        // corners, which sit 7 pixels inside it.
        canvas.drawRoundRect(0f, 0f, right, bottom, INSET + Nordic.keyRadius, INSET + Nordic.keyRadius, paint)
        paint.color = Nordic.bezel
        canvas.drawRoundRect(1f, 0f, right - 1f, bottom - 2f, INSET + 19f, INSET + 19f, paint)

        // 1 when the key is fully up, 0 when fully pressed.
        val factor = 1f - travel / Nordic.pressDepth
        val count = canvas.save()
        canvas.translate(0f, travel)
        // When the key is up, the shadow and side layers sit 10 and 7 pixels below the face, and
        // they close up as travel grows. At travel 4 the factor is 0.5 and they sit 5 and 3.5
        // pixels below. Full travel skips them.
        if (factor > 0f) {
            paint.color = finish.shadow
            canvas.drawRoundRect(
                INSET.toFloat(), factor * 10f,
                faceRight, faceBottom + factor * 10f,
                Nordic.keyRadius, Nordic.keyRadius, paint,
            )
            paint.color = finish.side
            canvas.drawRoundRect(
                INSET.toFloat(), factor * 7f,
                faceRight, faceBottom + factor * 7f,
                Nordic.keyRadius, Nordic.keyRadius, paint,
            )
        }
        paint.color = finish.lowerEdge
        canvas.drawPath(face, paint)
        // Fully up, the gradient starts at y 3, so the highlight shows as a 3-pixel band above it
        // and lowerEdge as 3 pixels below it. Fully pressed, a 6-pixel dark band takes the
        // highlight's place.
        paint.color = if (down) Nordic.bezel else finish.highlight
        canvas.drawRoundRect(
            INSET.toFloat(), 0f, faceRight,
            faceBottom - factor * 3f,
            Nordic.keyRadius, Nordic.keyRadius, paint,
        )
        paint.shader = gradient
        canvas.drawRoundRect(
            INSET.toFloat(), 6f - factor * 3f,
            faceRight, faceBottom - factor * 3f,
            Nordic.keyRadius, Nordic.keyRadius, paint,
        )
        // The shader is cleared so later solid fills do not reuse the gradient.
        paint.shader = null
        canvas.restoreToCount(count)
    }

    override fun dispatchDraw(canvas: Canvas) {
        val count = canvas.save()
        canvas.translate(0f, travel)
        // Children move with the face and are cut to its rounded shape.
        canvas.clipPath(face)
        super.dispatchDraw(canvas)
        if (!enabledFace) {
            paint.color = finish.disabled
            // A wash of the disabled colour at alpha 100 of 255 dims the children.
            paint.alpha = 100
            canvas.drawPath(face, paint)
            paint.alpha = 255
        } else if (focusedFace && !isInTouchMode) {
            paint.color = Nordic.focus
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 10f
            canvas.drawPath(face, paint)
            paint.style = Paint.Style.FILL
        }
        canvas.restoreToCount(count)
    }

    private companion object {
        // Height of the base below the key face.
        const val BASE = 14
        // Horizontal inset of the key face on each side.
        const val INSET = 7

        /**
         * light and orange keep the default disabled colour, while dark sets its own.
         */
        val light = Finish(
            colors = intArrayOf(0xFFFAF9F2.toInt(), Nordic.paper, 0xFFEAE8DF.toInt()),
            middleStop = 0.16f,
            highlight = 0xFFFFFFFF.toInt(),
            lowerEdge = 0xFFD6D4CC.toInt(),
            side = 0xFFA4A299.toInt(),
            shadow = 0xFF77766D.toInt(),
        )
        val orange = Finish(
            colors = intArrayOf(0xFFFF763A.toInt(), Nordic.orange, 0xFFFF5918.toInt()),
            middleStop = 0.3f,
            highlight = 0xFFFFAB7D.toInt(),
            lowerEdge = 0xFFEB4B11.toInt(),
            side = 0xFFB43908.toInt(),
            shadow = 0xFF892A05.toInt(),
        )
        val dark = Finish(
            colors = intArrayOf(0xFF33342F.toInt(), Nordic.ink, Nordic.lcd),
            middleStop = 0.3f,
            highlight = 0xFF55564E.toInt(),
            lowerEdge = 0xFF10110E.toInt(),
            side = 0xFF0B0C09.toInt(),
            shadow = 0xFF060705.toInt(),
            disabled = 0xFF4A4C45.toInt(),
        )
    }
}
