/*
 * Draws a focus marker: a stroked rectangle with four short ticks pointing inward from each side's
 * middle, using one paint whose alpha and color filter can change.
 */
package com.velbero.csj.capture.device

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

private class FocusOutline(lineWidth: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = lineWidth; color = 0xFFFFD532.toInt()
    }
    override fun draw(canvas: Canvas) {
        // Half-stroke inset keeps lines inside the bounds; a 4px stroke puts edges 2px in.
        val inset = paint.strokeWidth / 2f
        val left = bounds.left + inset; val top = bounds.top + inset
        val right = bounds.right - inset; val bottom = bounds.bottom - inset
        val midX = bounds.exactCenterX(); val midY = bounds.exactCenterY()
        // All ticks use 6% of the width, so 100px-wide bounds give 6px ticks.
        val beam = bounds.width() * 0.06f
        canvas.drawRect(left, top, right, bottom, paint)
        canvas.drawLine(midX, top, midX, top + beam, paint)
        canvas.drawLine(midX, bottom - beam, midX, bottom, paint)
        canvas.drawLine(left, midY, left + beam, midY, paint)
        canvas.drawLine(right - beam, midY, right, midY, paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Unused by the view overlay")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
