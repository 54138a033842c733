/*
 * Tests PaintCanvasView on its own, outside any activity. The field lays the view out at 300 by
 * 300 pixels and sets blue, so every test starts on white paper with a blue brush. The tests cover
 * the touch slop before a stroke starts, when a tap places a stamp, and the single undo after a
 * clear.
 */
package io.github.melneto.littlepainter.canvas

import android.graphics.Color
import android.view.MotionEvent
import android.view.ViewConfiguration
import io.github.melneto.littlepainter.drag
import io.github.melneto.littlepainter.idleFor
import io.github.melneto.littlepainter.pixel
import io.github.melneto.littlepainter.tap
import io.github.melneto.littlepainter.touch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The canvas rules that painting, stamps and clear rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintCanvasViewTest {

    private val context = RuntimeEnvironment.getApplication()
    private val canvas = PaintCanvasView(context).apply {
        // Without this layout, width and height are 0 and snapshot cannot create a bitmap.
        layout(0, 0, 300, 300)
        setBrushColor(Color.BLUE)
    }

    @Test
    fun aMoveWithinTheSlopPaintsNothingAndOnePastItPaintsFromTheDownPoint() {
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        touch(canvas, MotionEvent.ACTION_DOWN, 100f, 100f)
        // A move of exactly the slop still counts as within it, so the down point stays white.
        touch(canvas, MotionEvent.ACTION_MOVE, 100f + slop, 100f)
        assertEquals(Color.WHITE, pixel(canvas, 100, 100))

        // Once a move passes the slop, the line starts at the down point, so x 101, just right of
        // x 100, is blue.
        touch(canvas, MotionEvent.ACTION_MOVE, 200f, 100f)
        assertEquals(Color.BLUE, pixel(canvas, 101, 100))
        assertEquals(Color.BLUE, pixel(canvas, 150, 100))
    }

    @Test
    fun aStampNeedsPaintModeAShapeAndATapOfAtMost400Ms() {
        canvas.setStamp(StampShape.STAR)
        canvas.setEraseMode(true)
        // In erase mode a tap places no stamp, even with a shape chosen.
        tap(canvas, 50f, 50f)
        assertEquals("erasing", Color.WHITE, pixel(canvas, 50, 50))

        canvas.setEraseMode(false)
        touch(canvas, MotionEvent.ACTION_DOWN, 150f, 50f)
        // A hold of 401 ms is one too long, while 400 ms still stamps.
        idleFor(401)
        touch(canvas, MotionEvent.ACTION_UP, 150f, 50f)
        assertEquals("held too long", Color.WHITE, pixel(canvas, 150, 50))

        touch(canvas, MotionEvent.ACTION_DOWN, 250f, 50f)
        idleFor(400)
        touch(canvas, MotionEvent.ACTION_UP, 250f, 50f)
        assertEquals(Color.BLUE, pixel(canvas, 250, 50))

        canvas.setStamp(StampShape.NONE)
        tap(canvas, 50f, 150f)
        assertEquals("no shape", Color.WHITE, pixel(canvas, 50, 150))
    }

    @Test
    fun undoRestoresOnlyOnceAfterAClear() {
        drag(canvas, 20f, 100f, 280f, 100f)
        canvas.clearCanvas()
        // undoClear straight after clearCanvas restores the blue line.
        canvas.undoClear()
        assertEquals(Color.BLUE, pixel(canvas, 150, 100))

        canvas.setEraseMode(true)
        // Erasing after the undo is not a clear, so a second undoClear brings nothing back.
        drag(canvas, 20f, 100f, 280f, 100f)
        canvas.undoClear()
        assertEquals(Color.WHITE, pixel(canvas, 150, 100))
    }
}
