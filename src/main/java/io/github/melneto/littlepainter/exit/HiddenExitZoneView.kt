package io.github.melneto.littlepainter.exit

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import io.github.melneto.littlepainter.R

/**
 * Small touch zone that draws only a faint hint icon. A long-press (2 seconds)
 * on it triggers [onExitTriggered].
 */
class HiddenExitZoneView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Called once the user has held the zone for the full long-press duration. */
    var onExitTriggered: (() -> Unit)? = null

    /**
     * Posting on the main looper runs the exit callback on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val triggerRunnable = Runnable {
        onExitTriggered?.invoke()
    }

    // Faint hint icon drawn centred in the zone.
    private val hintIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_lock_hint)?.apply {
        alpha = HINT_ICON_ALPHA
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val icon = hintIcon ?: return
        // Sized from width only, e.g. width 200 gives a 70 px icon at left 65; coerceAtLeast(1)
        // keeps the bounds non-empty on zones under 3 px wide. A zone shorter than the icon gives
        // a negative top.
        val iconSize = (width * HINT_ICON_SIZE_FRACTION).toInt().coerceAtLeast(1)
        val left = (width - iconSize) / 2
        val top = (height - iconSize) / 2
        icon.setBounds(left, top, left + iconSize, top + iconSize)
        icon.draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The exit fires only if no UP or CANCEL arrives within LONG_PRESS_MS.
                handler.postDelayed(triggerRunnable, LONG_PRESS_MS)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Removes every pending post, so releasing early cancels the exit.
                handler.removeCallbacks(triggerRunnable)
            }
        }
        // Keep receiving ACTION_UP/ACTION_CANCEL even if the finger drifts.
        return true
    }

    companion object {
        // 2 seconds.
        private const val LONG_PRESS_MS = 2000L

        // Low opacity so the hint doesn't read as a prominent button.
        private const val HINT_ICON_ALPHA = 90

        // Fraction of the zone's own width used for the icon's drawn size.
        private const val HINT_ICON_SIZE_FRACTION = 0.35f
    }
}
