/*
 * Draws the overlay island as a Drawable whose fill and optional border follow one merged outline.
 * Each draw runs prepare, then either paints a plain rounded rect or unions a body, a neck and two
 * filleted wings into path. It then fills that path and strokes it once.
 */
package net.taldario.app.overlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Island body + "neck" into the camera cutout, drawn as one outline.
 *
 *  Builds ONE path = rounded body from [rowTop] down ∪ a rounded neck rising to the
 *  top edge ∪ inverse-fillet wings (a small square minus a circle at each junction
 *  → concave radius where the neck meets the body).
 *
 *  Live properties:
 *   - [fill] morphs the neck width; fill ≥ 0.999 or [neckW] ≤ 0 → plain rounded rect.
 *   - [colors] vertical shader; solid passes the same colour twice. */
class IslandShape(
    private val neckW: Int,
    private val rowTop: Float,
    private val fillet: Float,
) : Drawable() {
    /**
     * cornerRadius and fill have plain setters that never call invalidateSelf, so callers must
     * invalidate after changing them; the colors setter invalidates by itself.
     */
    var cornerRadius: Float = 0f
    var strokeColor: Int = 0
        set(value) { field = value; strokePaint.color = value }
    var fill: Float = 1f
    /** Fill gradient top→bottom. Solid islands pass the same colour twice. */
    var colors: IntArray = intArrayOf(Color.BLACK, Color.BLACK)
        set(v) { field = v; shaderH = -1f; invalidateSelf() }
    /**
     * The height the paints were last prepared for; -1 forces prepare to rebuild after colors or
     * alpha changes.
     */
    private var shaderH = -1f
    /** The alpha from setAlpha, kept so that prepare applies it over the fill colour's own alpha. */
    private var fillAlpha = 255
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    /** Border width. Keeps the paint in sync — the paint is private to the drawable. */
    var strokeWidth: Float = 3f
        set(value) { field = value; strokePaint.strokeWidth = value }

    private val path = Path()
    private val tmp = Path()

    private fun prepare(h: Float) {
        if (h == shaderH) return
        shaderH = h
        paint.color = colors[0]
        paint.alpha = Color.alpha(colors[0]) * fillAlpha / 255
        // Identical colours use a flat colour with no shader. Otherwise the gradient spans the
        // full bounds height, which is why prepare reruns whenever the height changes.
        paint.shader = if (colors[0] == colors[1]) null
            else LinearGradient(0f, 0f, 0f, h, colors[0], colors[1], Shader.TileMode.CLAMP)
        strokePaint.color = strokeColor
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        // Inset by half the stroke so a bordered outline stays fully inside the bounds.
        val s = if (strokeColor != 0) strokePaint.strokeWidth / 2f else 0f
        val x0 = s
        val y0 = s
        val x1 = w - s
        val y1 = h - s
        // Clamped to half the inset height: a height of 60 with cornerRadius 40 gives 30, a pill.
        val r = minOf(cornerRadius, (y1 - y0) / 2f)
        prepare(h)
        if (fill >= 0.999f || neckW <= 0) {
            // Full fill or no neck: one plain rounded rect. No inverse-fillet wings.
            canvas.drawRoundRect(x0, y0, x1, y1, r, r, paint)
            if (strokeColor != 0) canvas.drawRoundRect(x0, y0, x1, y1, r, r, strokePaint)
            return
        }
        // Neck width runs from neckW at fill 0 to the full width at fill 1.
        val neckBase = neckW.toFloat()
        // With neckW 100, width 400, fill 0.5 and no stroke, neck is 250, lx is 75 and rx is 325,
        // centred.
        val neck = (neckBase + (w - neckBase) * fill).coerceAtMost(x1 - x0)
        val lx = (x1 - x0 - neck) / 2f + x0
        val rx = lx + neck
        val bodyTop = maxOf(rowTop, y0)                    // body never starts above the stroke inset
        val bodyR = minOf(r, (y1 - bodyTop) / 2f)
        val dir = Path.Direction.CW
        path.reset()
        path.addRoundRect(x0, bodyTop, x1, y1, bodyR, bodyR, dir)
        val neckR = minOf(neck / 2f, r)
        tmp.reset()
        // Reaching down to bodyTop + bodyR makes the neck overlap the body past its corner arcs,
        // so the union leaves no gap between them.
        tmp.addRoundRect(lx, y0, rx, bodyTop + bodyR, neckR, neckR, dir) // neck rises to the top edge
        path.op(tmp, Path.Op.UNION)
        // Capped at the gap beside the neck so a wing never crosses the body's side edge; a zero
        // gap skips the wings.
        val fr = minOf(fillet, lx - x0)
        if (fr > 0f) {
            for (isLeft in booleanArrayOf(true, false)) {
                val sx = if (isLeft) lx else rx
                tmp.reset()
                tmp.addRect(if (isLeft) sx - fr else sx, bodyTop - fr, if (isLeft) sx else sx + fr, bodyTop, dir)
                val cut = Path().apply {
                    // The square sits just above the body, outside the neck edge. Removing a
                    // circle centred on its outer top corner leaves a concave piece that bridges
                    // neck and body.
                    addCircle(if (isLeft) sx - fr else sx + fr, bodyTop - fr, fr, dir)
                }
                tmp.op(cut, Path.Op.DIFFERENCE) // concave ear where neck meets body
                path.op(tmp, Path.Op.UNION)
            }
        }
        canvas.drawPath(path, paint)
        // Stroke the merged outline once.
        if (strokeColor != 0) canvas.drawPath(path, strokePaint)
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Alpha and the colour filter reach the fill paint only; the stroke paint keeps its own.
     */
    override fun setAlpha(alpha: Int) { fillAlpha = alpha; shaderH = -1f }

    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
}
