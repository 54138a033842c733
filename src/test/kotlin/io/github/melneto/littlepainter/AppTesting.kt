/*
 * Builds Robolectric activities the way the system would, then drives them with synthetic touches,
 * so tests work the app through its views and not its internals. launchApp finds the manifest's
 * launcher entry and hands an explicit intent to start. start builds and sets up the activity,
 * then idles the main looper so work posted during setup runs before a test looks. launchPainting
 * stores the PIN first. touch builds one multi-pointer MotionEvent, and drag and tap combine it
 * into gestures. snapshot and pixel read back what a view drew.
 */
package io.github.melneto.littlepainter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.github.melneto.littlepainter.exit.PinRepository
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// Helpers that start the app and touch its views as a user does.

const val TEST_PIN = "2468"

/** Starts the manifest's MAIN/LAUNCHER activity, as a launcher does. */
fun launchApp(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // single() fails the test if the manifest declares no launcher activity or more than one.
    val target = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
    // setClassName makes the launcher intent explicit, which start needs because it reads the
    // component's class name.
    return start(launcher.setClassName(target.packageName, target.name))
}

/** Starts the activity that [intent] names, as the system does for startActivity. */
fun start(intent: Intent): ActivityController<Activity> {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() runs create, start, post-create, resume and visible; the idle afterwards lets
    // handler posts from those callbacks run.
    return Robolectric.buildActivity(type, intent).setup().also { idle() }
}

/** The painting screen of an app whose parent PIN is [TEST_PIN]. */
@Suppress("UNCHECKED_CAST")
fun launchPainting(): ActivityController<MainActivity> {
    // PinSetupTest shows that with no stored PIN the launcher activity finishes at once, so the
    // PIN is stored before launching to stay on painting.
    PinRepository(RuntimeEnvironment.getApplication()).setPin(TEST_PIN)
    return launchApp() as ActivityController<MainActivity>
}

/**
 * Robolectric's clock only moves when the looper is idled, so a press is held by calling idleFor
 * between two touch calls.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Sends [action] to [view] with one pointer per (x, y) pair in [points]; [index] is the acting one. */
fun touch(view: View, action: Int, vararg points: Float, index: Int = 0) {
    // count rounds down, so an odd trailing coordinate is dropped; five floats give two pointers.
    val count = points.size / 2
    // Pointer ids equal their indexes, so index 1 in a pointer-down names the second (x, y) pair.
    val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[2 * it]; y = points[2 * it + 1] } }
    val now = SystemClock.uptimeMillis()
    // The index goes into the action's pointer-index bits, e.g. ACTION_POINTER_DOWN (5) with index
    // 1 becomes 5 or (1 shl 8), which is 261.
    val masked = action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, masked, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

/**
 * One move straight to the end point, so the stroke comes from a single segment between the two
 * points.
 */
fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
    touch(view, MotionEvent.ACTION_DOWN, fromX, fromY)
    touch(view, MotionEvent.ACTION_MOVE, toX, toY)
    touch(view, MotionEvent.ACTION_UP, toX, toY)
}

/**
 * No move between down and up, so a view that only paints on movement leaves the paper untouched.
 */
fun tap(view: View, x: Float, y: Float) {
    touch(view, MotionEvent.ACTION_DOWN, x, y)
    touch(view, MotionEvent.ACTION_UP, x, y)
}

/** What [view] shows, drawn into a bitmap. Needs @GraphicsMode(NATIVE). */
fun snapshot(view: View): Bitmap =
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

/** The colour that [view] shows at (x, y). */
fun pixel(view: View, x: Int, y: Int): Int = snapshot(view).getPixel(x, y)
