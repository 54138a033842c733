package io.github.melneto.littlepainter.kiosk

import android.os.Handler
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Keeps the app's content running fullscreen, without the system bars, and the screen on.
 */
object ImmersiveModeHelper {

    /**
     * The flag lasts only as long as this window is showing.
     */
    fun enableKeepScreenOn(window: Window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun hideSystemBars(window: Window) {
        // Lets content draw behind the bars, so hiding them leaves no empty band.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars only briefly, and they hide again by themselves.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // Interval between repeated hides of the system bars.
    private const val AUTO_REHIDE_POLL_MS = 750L

    /**
     * Re-hides the system bars on a fixed interval; the polling keeps rescheduling itself.
     */
    fun enableAutoRehide(window: Window, handler: Handler) {
        val runnable = object : Runnable {
            override fun run() {
                hideSystemBars(window)
                // Reposts itself every 750 ms, so bars brought back in another way disappear
                // within about that time. It runs until the handler's callbacks are cleared.
                handler.postDelayed(this, AUTO_REHIDE_POLL_MS)
            }
        }
        // The first hide comes after one interval, not at once.
        handler.postDelayed(runnable, AUTO_REHIDE_POLL_MS)
    }
}
