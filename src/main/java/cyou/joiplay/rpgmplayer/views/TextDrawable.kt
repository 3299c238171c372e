/*
 * A Drawable built around one Paint: the constructor fixes white, centred alignment and a 14 sp
 * size from the display metrics. draw and both intrinsic sizes measure with that same paint, and
 * alpha and colour filter changes are set on it and then ask the host to redraw.
 */
package cyou.joiplay.rpgmplayer.views

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Draws one line of text centred in its bounds; JoiPad labels its buttons with the key names.
 */
class TextDrawable(resources: Resources, val text: CharSequence) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
    }

    override fun draw(canvas: Canvas) {
        // The baseline that puts the middle of the glyphs on the centre line.
        val baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2
        // The x given is the middle of the text, not its left edge, because the paint is set to
        // Paint.Align.CENTER.
        canvas.drawText(text, 0, text.length, bounds.exactCenterX(), baseline, paint)
    }

    /**
     * The width is the text's advance at the paint's size, rounded to whole pixels.
     */
    override fun getIntrinsicWidth(): Int = paint.measureText(text, 0, text.length).roundToInt()

    /**
     * The height spans the font's full top-to-bottom extent, not just the glyphs of this text, so
     * every label gets the same height whatever its letters.
     */
    override fun getIntrinsicHeight(): Int = paint.fontMetricsInt.let { it.bottom - it.top }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * This always returns translucent, since anti-aliased text leaves most of its bounds
     * uncovered.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
