/*
 * Shows a small floating control bar over other apps while recording. It holds an elapsed-time
 * label and two tappable labels that run onReturn and onStop. The window is added as soon as the
 * object is built, so construction needs the overlay permission. update rewrites the timer text
 * and remove takes the window down.
 */
package com.velbero.csj.capture.screen

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.Gravity
import android.widget.LinearLayout
import android.view.WindowManager
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt

internal class ScreenRecordingOverlay(
    context: Context,
    onReturn: () -> Unit,
    onStop: () -> Unit
) {
    /**
     * On Android 11 and newer the views use a window context bound to the default display for the
     * overlay window type. A missing display is thrown as an already classified failure, so
     * classify passes it through unchanged.
     */
    private val windowContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val displayManager = context.getSystemService(DisplayManager::class.java)
        val display = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
            ?: throw ScreenRecordingFailureException(
                ScreenRecordingFailures.known(
                    ScreenRecordingFailureKind.DISPLAY_UNAVAILABLE,
                    ScreenRecordingStage.READ_DISPLAY
                )
            )
        context.createDisplayContext(display)
            .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
    } else {
        context
    }
    private val windowManager = windowContext.getSystemService(WindowManager::class.java)!!
    /**
     * Property order matters: timer must exist before container adds it, and label and dp read
     * windowContext, which is initialized first.
     */
    private val timer = label("00:00:00", Color.WHITE)
    private val container = LinearLayout(windowContext).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(6), 0, dp(6), 0)
        background = GradientDrawable().apply {
            setColor(Color.rgb(33, 39, 49))
            cornerRadius = dp(14).toFloat()
        }
        addView(timer)
        addView(label("回到录屏", Color.WHITE, onReturn))
        addView(label("结束", Color.rgb(255, 167, 159), onStop))
    }
    /**
     * FLAG_NOT_FOCUSABLE leaves key input with the app underneath, while taps on the bar still
     * reach its labels.
     */
    private val layoutParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.TOP or Gravity.END
        x = dp(12)
        y = dp(12)
        title = "录屏取证控制"
    }

    init {
        windowManager.addView(container, layoutParams)
    }

    fun update(elapsedMillis: Long) {
        // Example: 3,725,000 ms gives 3725 s, shown as 01:02:05. Hours are not wrapped, so past 99
        // hours that field grows beyond two digits.
        val seconds = elapsedMillis / 1000L
        timer.text = String.format(
            Locale.ROOT,
            "%02d:%02d:%02d",
            seconds / 3600L,
            seconds / 60L % 60L,
            seconds % 60L
        )
    }

    fun remove() {
        // Removes the window synchronously rather than on a later frame.
        windowManager.removeViewImmediate(container)
    }

    private fun label(text: String, color: Int, onClick: (() -> Unit)? = null): TextView =
        TextView(windowContext).apply {
            this.text = text
            textSize = 13f
            setTextColor(color)
            gravity = Gravity.CENTER
            minHeight = dp(48)
            setPadding(dp(8), 0, dp(8), 0)
            // Only tappable labels get a 48dp minimum width, which together with minHeight gives
            // each button a touch target of at least 48dp square.
            if (onClick != null) {
                minWidth = dp(48)
                setOnClickListener { onClick() }
            }
        }

    /**
     * Converts dp to whole pixels with the display density. For example, 12 at density 2.75 is 33.
     */
    private fun dp(value: Int): Int = (value * windowContext.resources.displayMetrics.density).roundToInt()
}
