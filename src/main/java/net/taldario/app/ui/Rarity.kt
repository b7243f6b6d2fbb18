package net.taldario.app.ui

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable

/** Colours for rarity levels, as flat colours or two-stop gradients. */
object Rarity {
    /**
     * Used only for unranked ovals. paint() has no unranked case.
     */
    private const val NEUTRAL = 0xFFDCE4F7.toInt()

    /** Level → colour stops (one colour, or two for a gradient). */
    fun colors(level: String?): IntArray = when (level?.trim()?.lowercase()) {
        "vip" -> intArrayOf(0xFFE793E9.toInt())
        "trendy" -> intArrayOf(0xFFA3E466.toInt())
        "vvip" -> intArrayOf(0xFFA6CBFF.toInt(), 0xFFBAADF3.toInt())
        "luxury" -> intArrayOf(0xFF58C5D9.toInt())
        else -> intArrayOf(0xFFE4E0C5.toInt())   // any other level, including null
    }

    /** Round badge/pill: level colours when ranked, neutral when unranked. */
    fun oval(level: String?, ranked: Boolean, strokePx: Int = 0, strokeColor: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // An unranked oval ignores the level. A ranked oval with an unknown or null level gets
            // the catch-all colour, not NEUTRAL.
            val c = if (ranked) this@Rarity.colors(level) else intArrayOf(NEUTRAL)
            if (c.size > 1) {
                // Bottom-left to top-right, the same direction paint() uses.
                orientation = GradientDrawable.Orientation.BL_TR
                colors = c
            } else {
                setColor(c[0])
            }
            // A width of zero or less draws no stroke. The default strokeColor 0 is transparent.
            if (strokePx > 0) setStroke(strokePx, strokeColor)
        }

    /** Paint for in-canvas drawing; gradients run diagonally across a square of [sizePx]. */
    fun paint(level: String?, sizePx: Float): Paint {
        val c = colors(level)
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            if (c.size > 1) {
                // (0, size) to (size, 0) runs bottom-left to top-right. CLAMP extends the end
                // colours outside the square.
                shader = LinearGradient(0f, sizePx, sizePx, 0f, c[0], c[1], Shader.TileMode.CLAMP)
            } else {
                color = c[0]
            }
        }
    }
}
