/*
 * Placeholder cover art: one solid rounded block whose colour is picked from the app id, so
 * different games look different.
 */
package com.elteren.nordic.shell

import android.graphics.drawable.GradientDrawable

class GameCover(appId: String) : GradientDrawable() {
    init {
        setColor(PALETTE[Math.floorMod(appId.hashCode(), PALETTE.size)])
    }

    private companion object {
        val PALETTE = intArrayOf(
            0xFF2F6F8F.toInt(), 0xFF8F3F2F.toInt(), 0xFF3F7F3F.toInt(), 0xFF6F4F8F.toInt(), 0xFF8F7A2F.toInt(),
        )
    }
}
