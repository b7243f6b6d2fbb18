/*
 * Measures the top camera cutout and the status bar so the overlay island can size and place
 * itself against the hole. resolve is the single entry point: it reads the status-bar height, asks
 * topCutoutRect for a top rect, classifies that rect by side and aspect ratio, and packs the
 * result into an immutable CutoutInfo. The instance methods derive what the island needs from that
 * value. Every static helper calls resolve afresh, so nothing is cached between calls.
 */
package net.taldario.app.overlay

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Surface
import android.view.WindowInsets
import android.view.WindowManager
import kotlin.math.abs

/** Detects the front-camera cutout so the island can position + size itself to mirror it.
 *
 *  On API 30+ the cutout rects come from the current window metrics; otherwise
 *  (API 29+) the default display's cutout is read for the current rotation. */
data class CutoutInfo(
    val side: Side,
    val shape: Shape,
    /** Bounding rect in screen px, top-anchored (origin y = 0 = top of display). */
    val hole: Rect,
    /** Status-bar height in px on the current orientation. */
    val statusBarPx: Int
) {
    enum class Side { CENTER, LEFT, RIGHT, NONE }
    enum class Shape { MOLE, WATERDROP, NOTCH, NONE }

    /** True when the cutout sits roughly centred horizontally and is meant to be
     *  hugged. Left/right cutouts stay separate so the island doesn't get fused with the hole. */
    val hug: Boolean get() = side == Side.CENTER && shape != Shape.NONE

    /** Suggested "neck" width the island should shrink to when hugging. Taken from
     *  the physical cutout width with a small bleed-in so the two shapes read as one
     *  continuous outline. */
    fun neckWidthPx(density: Float): Int {
        // neckPadding: how much the island's flanks bulge out past the hole edges.
        // neckMin/neckMax bound the result: 72dp compact, 80dp waterdrop, 96dp notch.
        if (!hug) return 0
        // Worked example at density 3 for a 90px-wide mole: padding 30, min 78, max 216, target 90
        // + 30 = 120, returned unchanged; a 20px hole gives 50 and is raised to 78.
        val neckPadding = (10 * density).toInt()
        val neckMin = (26 * density).toInt()
        val neckMax = (when (shape) {
            Shape.WATERDROP -> 80
            Shape.NOTCH     -> 96
            else            -> 72
        } * density).toInt()
        val waterdropHug = when (shape) {
            // waterdrops are taller than wide: use the larger of the width and 85% of the height.
            Shape.WATERDROP -> maxOf(hole.width(), (hole.height() * 0.85f).toInt())
            else            -> hole.width()
        }
        val target = waterdropHug + neckPadding
        return target.coerceIn(neckMin, neckMax)
    }

    /** Lower-case shape key (waterdrop, mole, notch, none). */
    fun shapeKey(): String = when (shape) {
        Shape.MOLE -> "mole"
        Shape.WATERDROP -> "waterdrop"
        Shape.NOTCH -> "notch"
        Shape.NONE -> "none"
    }

    /** Lower-case side key (center | left | right | none). */
    fun sideKey(): String = when (side) {
        Side.CENTER -> "center"
        Side.LEFT -> "left"
        Side.RIGHT -> "right"
        Side.NONE -> "none"
    }

    companion object {
        /** Legacy kind (center | corner | none); left and right both map to corner. */
        fun legacyKind(ctx: Context): String {
            // legacyKind, shapeKey and sideKey pass no WindowManager, so on API 30+ they skip the
            // window-metrics lookups and rely on the default display and the status-bar resource.
            val info = resolve(ctx)
            return when (info.side) {
                Side.CENTER -> "center"
                Side.LEFT, Side.RIGHT -> "corner"
                Side.NONE -> "none"
            }
        }

        fun shapeKey(ctx: Context): String = resolve(ctx).shapeKey()

        fun sideKey(ctx: Context): String = resolve(ctx).sideKey()

        fun resolve(ctx: Context, wm: WindowManager? = null): CutoutInfo {
            val app = ctx.applicationContext
            val density = app.resources.displayMetrics.density
            val displayWidth = app.resources.displayMetrics.widthPixels
            val statusBar = statusBarHeight(app, wm)

            // At density 3 on a 1080px-wide screen sd is 30, so the fallback is Rect(510, 0, 570,
            // max(statusBar, 72)).
            val sd = 10 * density
            // Fallback hole: a small box at the top centre, at least as tall as the status bar.
            val fallback = Rect(displayWidth / 2 - sd.toInt(), 0, displayWidth / 2 + sd.toInt(),
                maxOf(statusBar, (24 * density).toInt()))
            if (Build.VERSION.SDK_INT < 29) {
                return CutoutInfo(Side.NONE, Shape.NONE, fallback, statusBar)
            }
            // A null from topCutoutRect means no usable top rect; it is reported as NONE/NONE with
            // the fallback hole rather than as a failure.
            val raw = topCutoutRect(app, wm, displayWidth, density)
                ?: return CutoutInfo(Side.NONE, Shape.NONE, fallback, statusBar)
            val side = classifySide(raw, displayWidth)
            val shape = classifyShape(raw)
            // Centred cutouts get a rect of the same width, symmetric around screen centre,
            // so the island flanks stay even.
            val hole = if (side == Side.CENTER) {
                // Side is CENTER only when the same quarter-width test passed in classifySide, so
                // cx is always displayWidth / 2 here. Raw 511..592 on a 1080px screen gives hw 40
                // and Rect(500, top, 580, bottom), dropping the odd pixel.
                val cx = if (abs(raw.centerX() - displayWidth / 2) < displayWidth / 4)
                    displayWidth / 2 else raw.centerX()
                val hw = raw.width() / 2
                Rect(cx - hw, raw.top, cx + hw, raw.bottom)
            } else raw
            return CutoutInfo(side, shape, hole, statusBar)
        }

        /** Gather + filter the top display-cutout rects (helper for [resolve]). */
        private fun topCutoutRect(
            context: Context, wm: WindowManager?, displayWidth: Int, density: Float
        ): Rect? {
            // Only rects in the top band count.
            val bandPx = (60 * density).toInt()
            // API 30+ — rects from the current window metrics; the one closest to the centre wins.
            if (Build.VERSION.SDK_INT >= 30 && wm != null) {
                // runCatching turns any failure reading the window metrics into null, which leaves
                // rects empty and falls through to the display path below.
                val cutout = runCatching { wm.currentWindowMetrics.windowInsets }
                    .getOrNull()?.displayCutout
                val rects = cutout?.boundingRects.orEmpty()
                    .filter { !it.isEmpty && it.top < bandPx }
                if (rects.isNotEmpty())
                    // With top rects centred at 300 and 560 on a 1080px screen, the one at 560
                    // (20px off centre) wins.
                    return rects.minBy { abs(it.centerX() - displayWidth / 2) }
            }
            // Fallback on API 29+ — the default display's cutout, taking the edge that
            // is on top for the current rotation.
            if (Build.VERSION.SDK_INT >= 29) {
                val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
                val display = dm?.getDisplay(android.view.Display.DEFAULT_DISPLAY)
                val cutout = display?.cutout ?: return null
                val real = Point()
                display.getRealSize(real)
                // Each rotation selects a different edge of the cutout; psize only serves as a
                // positive-size check.
                val (native, psize) = when (display.rotation) {
                    Surface.ROTATION_90 -> Pair(cutout.boundingRectLeft, real.y)
                    Surface.ROTATION_180 -> Pair(cutout.boundingRectBottom, real.x)
                    Surface.ROTATION_270 -> Pair(cutout.boundingRectRight, real.y)
                    else -> Pair(cutout.boundingRectTop, real.x)
                }
                if (native.isEmpty || psize <= 0) return null
                // Accept a rect in the top band, or any rect when the display is rotated.
                if (native.top < bandPx || display.rotation != Surface.ROTATION_0) return Rect(native)
                // Unrotated with the rect below the top band, so it is treated as no top cutout.
                return null
            }
            return null
        }

        private fun classifySide(rect: Rect, displayWidth: Int): Side {
            val center = displayWidth / 2
            val mid = rect.centerX()
            return when {
                // On a 1080px screen the centre is 540 and the quarter 270: a rect centred at 200
                // is 340 off, so LEFT; one at 700 is 160 off, so CENTER.
                abs(mid - center) < displayWidth / 4 -> Side.CENTER
                mid < center -> Side.LEFT
                else -> Side.RIGHT
            }
        }

        /** Width/height heuristics — notches are at least 2.2× wider than tall, waterdrops
         *  at least 1.15× taller than wide, anything else is a mole (punch hole). */
        private fun classifyShape(rect: Rect): Shape {
            // coerceAtLeast(1) keeps both sides non-zero so neither ratio divides by zero.
            val w = rect.width().coerceAtLeast(1).toFloat()
            val h = rect.height().coerceAtLeast(1).toFloat()
            val aspect = h / w
            return when {
                // Checked first, so wide rects never reach the waterdrop test: 200×80 gives NOTCH,
                // 60×80 gives WATERDROP, and 80×80 gives MOLE.
                w / h >= 2.2f -> Shape.NOTCH
                aspect >= 1.15f -> Shape.WATERDROP
                else -> Shape.MOLE
            }
        }

        /** Resolved status-bar height in px: window insets on API 30+, else the OS
         *  resource, else 24dp. */
        fun statusBarHeight(ctx: Context, wm: WindowManager? = null): Int {
            // A zero inset or a thrown exception both fall through to the resource lookup.
            if (Build.VERSION.SDK_INT >= 30 && wm != null) {
                val px = runCatching {
                    wm.currentWindowMetrics.windowInsets
                        .getInsets(WindowInsets.Type.statusBars()).top
                }.getOrNull() ?: 0
                if (px > 0) return px
            }
            // getIdentifier returns 0 when the platform dimen is absent, which leaves 24dp, for
            // example 72px at density 3.
            val id = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) ctx.resources.getDimensionPixelSize(id)
            else (24 * ctx.resources.displayMetrics.density).toInt()
        }
    }
}
