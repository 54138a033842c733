/*
 * Walks the activity chain one screen at a time. Each loop turn snapshots the current activity's
 * decor view unless the activity finished during setup, optionally fills in the PIN, then starts
 * whatever that activity asked to start next.
 */
package io.github.melneto.littlepainter

import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import io.github.melneto.littlepainter.exit.PinSetupActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric (see README): starts the manifest's launcher activity as a
 * launcher does, follows each activity it starts and saves a PNG of each screen that shows under
 * target/screens. With -Dpin=NNNN it types the PIN into the first-start screen and taps Save.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val pin = System.getProperty("pin")
        val screens = File("target/screens").apply { mkdirs() }
        var activity = launchApp().get()
        var step = 1
        // The loop ends when an activity started nothing; the elvis break leaves before start is
        // called.
        while (true) {
            val name = activity.javaClass.simpleName
            if (activity.isFinishing) {
                println("$name finished at once")
            } else {
                // step only counts screens that showed, so the file numbers have no gaps for
                // activities that finished at once.
                val file = File(screens, "${step++}-$name.png")
                file.outputStream().use { snapshot(activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("$name shows: ${file.absolutePath}")
            }
            // An absent or empty pin property leaves the setup screen untouched.
            if (activity is PinSetupActivity && !activity.isFinishing && !pin.isNullOrEmpty()) {
                activity.findViewById<EditText>(R.id.pinEntry).setText(pin)
                activity.findViewById<EditText>(R.id.pinConfirm).setText(pin)
                activity.findViewById<View>(R.id.saveButton).performClick()
            }
            activity = start(shadowOf(activity).nextStartedActivity ?: break).get()
        }
    }
}
