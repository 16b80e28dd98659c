/*
 * Builds a game tile where artwork fills the card above a caption strip with title, genre and a
 * play disc, plus an optional NEW badge at top left. Every child goes into the group returned by
 * addNordicFace, which receives a label combining title, genre and the new flag. onMeasure shrinks
 * the caption and text when height is under 336 px and keeps the poster's bottom margin equal to
 * the caption height so the two never overlap.
 */
package com.elteren.nordicui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class GameCard(
    context: Context,
    title: String,
    genre: String,
    artwork: Drawable,
    isNew: Boolean = false
) : FrameLayout(context) {
    /**
     * Example: title "Rally", genre "Racing" and isNew give "Play Rally, Racing, new".
     */
    private val key = addNordicFace(this, "Play $title, $genre" + if (isNew) ", new" else "")
    private val poster = ImageView(context)
    private val caption = LinearLayout(context)
    private val heading = Nordic.text(context, title, 46f, true)
    private val subtitle = Nordic.text(context, genre, 30f)

    init {
        minimumWidth = 560
        minimumHeight = 356
        poster.scaleType = ImageView.ScaleType.CENTER_CROP
        poster.setBackgroundColor(0xFF20211E.toInt())
        poster.setImageDrawable(artwork)
        // The 123 px margin equals the default caption height, so the poster ends where the
        // caption starts.
        key.addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { bottomMargin = 123 })
        caption.gravity = Gravity.CENTER_VERTICAL
        caption.setPadding(32, 0, 32, 0)
        val copy = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        copy.addView(heading, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        copy.addView(subtitle, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 6 })
        // Zero width with weight 1 lets the text column take all space left of the 66 px disc.
        caption.addView(copy, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { rightMargin = 24 })
        val disc = FrameLayout(context).apply { background = nordicDisc() }
        disc.addView(NordicIcon(context, "play", Nordic.orange), LayoutParams(34, 34, Gravity.CENTER))
        caption.addView(disc, LinearLayout.LayoutParams(66, 66))
        key.addView(caption, LayoutParams(LayoutParams.MATCH_PARENT, 123, Gravity.BOTTOM))
        if (isNew) {
            key.addView(Nordic.text(context, "NEW", 26f, true).apply {
                gravity = Gravity.CENTER
                letterSpacing = 0.075f
                setPadding(18, 0, 18, 0)
                background = GradientDrawable().apply { cornerRadius = 12f; setColor(Nordic.paper) }
            }, LayoutParams(LayoutParams.WRAP_CONTENT, 50).apply { leftMargin = 22; topMargin = 20 })
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize yields 356 when unconstrained, otherwise the spec size capped or fixed; an
        // exact 320 px is compact, giving a 112 px caption.
        val compact = resolveSize(356, heightMeasureSpec) < 336
        val captionHeight = if (compact) 112 else 123
        // Params change only when the mode flips, and before super.onMeasure so children measure
        // with the new sizes.
        if (caption.layoutParams.height != captionHeight) {
            caption.layoutParams.height = captionHeight
            (poster.layoutParams as LayoutParams).bottomMargin = captionHeight
            heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (compact) 42f else 46f)
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (compact) 28f else 30f)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
