package io.github.melneto.littlepainter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import io.github.melneto.littlepainter.exit.PinSetupActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric (see README): resolves the manifest's launcher activity, starts
 * it as a launcher does, follows each activity it starts and saves a PNG of each screen that shows
 * under target/screens. With -Dpin=NNNN it types the PIN into the first-start screen and taps Save.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val target = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        var next: Intent? = launcher.setClassName(target.packageName, target.name)
        val pin = System.getProperty("pin")
        val screens = File("target/screens").apply { mkdirs() }
        var step = 1
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("Started ${type.simpleName}" + if (activity.isFinishing) " (it finished at once)" else "")
            if (!activity.isFinishing) {
                val file = File(screens, "${step++}-${type.simpleName}.png")
                save(activity, file)
                println("Saved ${file.absolutePath}")
            }
            if (activity is PinSetupActivity && !activity.isFinishing && !pin.isNullOrEmpty()) {
                activity.findViewById<EditText>(R.id.pinEntry).setText(pin)
                activity.findViewById<EditText>(R.id.pinConfirm).setText(pin)
                activity.findViewById<android.view.View>(R.id.saveButton).performClick()
            }
            next = shadowOf(activity).nextStartedActivity
        }
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
