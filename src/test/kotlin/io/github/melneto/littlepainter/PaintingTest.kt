/*
 * Drives the painting screen of a freshly launched app with simulated touches and clicks. It
 * checks the result by reading pixels back from the canvas view. The field initialisers give each
 * test its own activity, with the parent PIN already stored. Pixels are sampled on the line a drag
 * covers, so a colour there means the stroke was drawn and white means bare paper.
 */
package io.github.melneto.littlepainter

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import io.github.melneto.littlepainter.settings.AppSettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 2 to 7 and 10: the painting screen as a child uses it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintingTest {

    private val app = launchPainting()
    private val activity = app.get()
    private val canvas = activity.findViewById<View>(R.id.paintCanvas)
    /**
     * The first drag in a test paints red with no swatch chosen, so red is the screen's starting
     * colour.
     */
    private val red = activity.getColor(R.color.palette_red)

    @Test
    fun dragsPaintWithEveryFingerAndATapPaintsNothing() {
        // With no stamp chosen, a tap must leave the paper white.
        tap(canvas, 40f, 40f)
        assertEquals(Color.WHITE, pixel(canvas, 40, 40))

        // x 110 is sampled because it lies midway between the drag's end points at x 20 and x 200.
        drag(canvas, 20f, 60f, 200f, 60f)
        assertEquals(red, pixel(canvas, 110, 60))

        // Two fingers go down at y 120 and y 200, the second as pointer 1. One move carries both
        // to x 200, and each must leave its own line.
        touch(canvas, MotionEvent.ACTION_DOWN, 20f, 120f)
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN, 20f, 120f, 20f, 200f, index = 1)
        touch(canvas, MotionEvent.ACTION_MOVE, 200f, 120f, 200f, 200f)
        assertEquals(red, pixel(canvas, 110, 120))
        assertEquals(red, pixel(canvas, 110, 200))
    }

    @Test
    fun aSwatchSetsTheColourMovesTheRingAndEndsErasing() {
        val first = activity.findViewById<View>(R.id.colorSwatch1)
        val blueSwatch = activity.findViewById<View>(R.id.colorSwatch5)
        // Starting in eraser mode checks that picking a swatch switches erasing off.
        activity.findViewById<View>(R.id.eraserButton).performClick()

        blueSwatch.performClick()
        // The selection ring is the swatch's foreground drawable, so only the picked swatch has
        // one.
        assertNotNull(blueSwatch.foreground)
        assertNull(first.foreground)
        assertFalse(activity.findViewById<View>(R.id.eraserButton).isActivated)
        drag(canvas, 20f, 60f, 200f, 60f)
        assertEquals(activity.getColor(R.color.palette_blue), pixel(canvas, 110, 60))
    }

    @Test
    fun theEraserClearsBackToPaperAndShowsItsState() {
        val eraser = activity.findViewById<ImageButton>(R.id.eraserButton)
        drag(canvas, 20f, 60f, 200f, 60f)

        // With the eraser on, a drag over the red line leaves white, the paper colour.
        eraser.performClick()
        assertTrue(eraser.isActivated)
        drag(canvas, 20f, 60f, 200f, 60f)
        assertEquals(Color.WHITE, pixel(canvas, 110, 60))

        eraser.performClick()
        assertFalse(eraser.isActivated)
    }

    @Test
    fun theSliderSetsTheBrushWidth() {
        val slider = activity.findViewById<SeekBar>(R.id.brushSizeSeekBar)
        val density = activity.resources.displayMetrics.density
        // A pixel this far from the stroke's middle is inside a 48 dp brush, outside a 6 dp one.
        val offset = (12 * density).toInt()

        // At density 1 the offset is 12 px. A 6 dp brush reaches 3 px from the line and a 48 dp
        // brush 24 px, so only the wide one covers the sampled pixel.
        slider.progress = 0
        drag(canvas, 20f, 60f, 200f, 60f)
        assertEquals(Color.WHITE, pixel(canvas, 110, 60 + offset))

        slider.progress = 42
        drag(canvas, 20f, 160f, 200f, 160f)
        assertEquals(red, pixel(canvas, 110, 160 + offset))
    }

    @Test
    fun theStampButtonTogglesAndItsLongPressPicksAShapeThatATapPlaces() {
        val button = activity.findViewById<ImageButton>(R.id.stampButton)
        // (5, 5) lies inside the button. A short tap turns the stamp on with the star shape, and a
        // canvas tap then places it in red.
        tap(button, 5f, 5f)
        assertEquals(R.drawable.ic_star, shadowOf(button.drawable).createdFromResId)
        tap(canvas, 60f, 60f)
        assertEquals(red, pixel(canvas, 60, 60))
        // A second tap turns the stamp off, and the next canvas tap paints nothing.
        tap(button, 5f, 5f)
        assertEquals(R.drawable.ic_stamp_off, shadowOf(button.drawable).createdFromResId)
        tap(canvas, 160f, 60f)
        assertEquals(Color.WHITE, pixel(canvas, 160, 60))

        // At 1900 ms into the hold no popup exists yet. After 2000 ms and the lift, the shape
        // picker is showing.
        touch(button, MotionEvent.ACTION_DOWN, 5f, 5f)
        idleFor(1900)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow)
        idleFor(100)
        touch(button, MotionEvent.ACTION_UP, 5f, 5f)
        val picker = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(picker.isShowing)
        // Picking the heart closes the popup and makes the heart the stamp, which a canvas tap
        // then places.
        picker.contentView.findViewById<View>(R.id.pickStampHeart).performClick()
        assertFalse(picker.isShowing)
        assertEquals(R.drawable.ic_heart, shadowOf(button.drawable).createdFromResId)
        tap(canvas, 160f, 160f)
        assertEquals(red, pixel(canvas, 160, 160))
    }

    @Test
    fun clearEmptiesTheCanvasAndUndoBringsItBack() {
        drag(canvas, 20f, 60f, 200f, 60f)
        activity.findViewById<View>(R.id.clearButton).performClick()
        // idle runs work the click posted before the canvas is read and before the snackbar's
        // action is looked up.
        idle()
        assertEquals(Color.WHITE, pixel(canvas, 110, 60))

        // Undo is the action button of the Material snackbar that clearing shows.
        activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(red, pixel(canvas, 110, 60))
    }

    @Test
    fun theNudgeFadesInAfterTheSetMinutesAndResumeHidesIt() {
        val icon = activity.findViewById<View>(R.id.screenTimeNudgeIcon)
        AppSettingsRepository(activity).nudgeMinutes = 10
        // Pausing and resuming after storing 10 minutes restarts the countdown with that value.
        app.pause().resume()

        // One second short of 600000 ms the icon is still transparent. One second past it, the
        // icon shows at alpha 0.35.
        idleFor(10 * 60_000L - 1000)
        assertEquals(0f, icon.alpha)
        idleFor(2000)
        assertEquals(0.35f, icon.alpha)

        // Resuming again hides the icon at once, with no idle needed.
        app.pause().resume()
        assertEquals(0f, icon.alpha)
    }
}
